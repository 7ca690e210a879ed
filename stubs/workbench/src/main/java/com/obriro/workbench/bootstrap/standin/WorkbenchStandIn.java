/*
 * Stand-in for the workbench the launcher starts (a host program, not rebuilt here): it does the
 * host's part only, so that the bootstrap's services and the verifier jar can be seen at work.
 */
package com.obriro.workbench.bootstrap.standin;

import com.obriro.workbench.bootstrap.JnlpTokenHolder;
import com.obriro.workbench.bootstrap.validate.CachingAndValidatingURLConnection;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.jnlp.BasicService;
import javax.jnlp.DownloadService;
import javax.jnlp.DownloadServiceListener;
import javax.jnlp.ServiceManager;

/**
 * The launch class: keeps its jnlptoken= and userid= arguments, then loads the comma-separated
 * bundles of its bundle= argument, relative to the code base, into ~/.stepcache/workbench.
 */
public final class WorkbenchStandIn {

    private static final Logger logger = Logger.getLogger(WorkbenchStandIn.class.getName());

    private WorkbenchStandIn() {
    }

    /**
     * @param args key=value arguments
     * @throws Exception when a service is missing or a bundle cannot be loaded
     */
    public static void main(String... args) throws Exception {
        Map<String, String> arguments = new HashMap<>();
        for (String argument : args) {
            String[] keyValue = argument.split("=", 2);
            arguments.put(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
        }
        JnlpTokenHolder.getInstance().setJnlpToken(arguments.get("jnlptoken"));
        JnlpTokenHolder.getInstance().setUserId(arguments.get("userid"));

        BasicService basicService = (BasicService) ServiceManager.lookup(BasicService.class.getName());
        DownloadService downloadService = (DownloadService) ServiceManager.lookup(DownloadService.class.getName());
        DownloadServiceListener progressWindow = downloadService.getDefaultProgressWindow();
        File cacheDir = new File(System.getProperty("user.home"), ".stepcache/workbench");

        List<String> bundles = Arrays.asList(arguments.getOrDefault("bundle", "").split(","));
        List<String> loaded = new ArrayList<>();
        for (String bundle : bundles) {
            URL url = new URL(basicService.getCodeBase(), bundle);
            long size;
            try (InputStream inputStream = new CachingAndValidatingURLConnection(cacheDir, url).getInputStream()) {
                size = inputStream.transferTo(OutputStream.nullOutputStream());
            }
            loaded.add(bundle + " (" + size + " bytes)");
            progressWindow.progress(url, null, size, size, loaded.size() * 100 / bundles.size());
        }
        logger.info("Workbench loaded bundles: " + String.join(", ", loaded));
    }

}
