/*
 * Points the launcher's proxy selection at PAC scripts written to a temporary folder and checks
 * the proxies those scripts choose. The class-wide setup writes one script, publishes its URI in a
 * system property and installs the launcher selector as the JVM default; the cleanup restores the
 * previous default and clears the property. One test swaps in a clock-based script for a single
 * selector and then points the property back at the first script, because the bootstrap-options
 * test also resolves through whatever script the property names.
 */
package com.obriro.workbench.launcher.app.proxy.pac;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.obriro.workbench.launcher.app.proxy.selector.ProxySelectorFactory;
import com.obriro.workbench.launcher.app.proxy.vmoption.ProxyVmOptionRetriever;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PacProxySelectorTest {

    private static final String PAC_URL_PROPERTY = "obriro.step.workbench.proxy.pac.url";
    private static final String PAC_SCRIPT = "function FindProxyForURL(url, host) {\n"
            + "  if (host == 'v6.example.test') return 'PROXY [::1]:3128';\n"
            + "  if (dnsDomainIs(host, '.example.test') && shExpMatch(host, 'app*')) return 'PROXY localhost:3128';\n"
            + "  if (isPlainHostName(host)) return 'SOCKS localhost:1080';\n"
            + "  if (isInNet(host, '127.0.0.0', '255.0.0.0')) return 'DIRECT';\n"
            + "  return 'PROXY localhost:8080';\n"
            + "}\n";

    @TempDir
    static Path folder;

    /**
     * Read at class initialisation, before usePacScript replaces the default, so the cleanup can
     * put it back.
     */
    private static final ProxySelector jvmSelector = ProxySelector.getDefault();
    private static ProxySelector launcherSelector;

    @BeforeAll
    static void usePacScript() throws Exception {
        Path script = Files.writeString(folder.resolve("proxy.pac"), PAC_SCRIPT);
        System.setProperty(PAC_URL_PROPERTY, script.toUri().toString());
        // The property has to be set first, since the factory is asked for the selector only after
        // the script location is known.
        launcherSelector = new ProxySelectorFactory().getLauncherProxySelector();
        ProxySelector.setDefault(launcherSelector);
    }

    @AfterAll
    static void restoreProxySelection() {
        ProxySelector.setDefault(jvmSelector);
        System.clearProperty(PAC_URL_PROPERTY);
    }

    @Test
    void scriptChoosesTheProxyPerHost() {
        assertEquals(Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("localhost", 3128))),
                launcherSelector.select(URI.create("http://app.example.test/config")));
        // The DIRECT answer must come back as Proxy.NO_PROXY.
        assertEquals(Collections.singletonList(Proxy.NO_PROXY), launcherSelector.select(URI.create("http://127.0.0.1:8765/")));
        // The brackets of [::1] must be stripped so the address is the plain IPv6 loopback host.
        assertEquals(Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("::1", 3128))),
                launcherSelector.select(URI.create("http://v6.example.test/")));
    }

    @Test
    void resultOtherThanDirectOrProxyFails() {
        // workbench is a plain host name, so the script answers SOCKS, which the selector is
        // expected to reject.
        assertThrows(IllegalArgumentException.class, () -> launcherSelector.select(URI.create("http://workbench/")));
    }

    @Test
    void scriptDecidesByDayDateTimeAndNetwork() throws Exception {
        ZonedDateTime now = ZonedDateTime.now();
        // Tomorrow taken in UTC, for the GMT form of weekdayRange, which must then not match today
        // in UTC.
        String tomorrowInUtc = weekday(now.withZoneSameInstant(ZoneOffset.UTC).plusDays(1));
        // Builds the day, month abbreviation and separator prefix so dateRange can be called with
        // last year's and this year's date of today.
        String date = now.getDayOfMonth() + ", '" + now.getMonth().name().substring(0, 3) + "', ";
        String script = "function FindProxyForURL(url, host) {\n"
                + "  alert('Checking ' + host);\n"
                + "  var checks = [weekdayRange('" + weekday(now.plusDays(1)) + "', '" + weekday(now) + "'), !weekdayRange('" + tomorrowInUtc + "', 'GMT'),\n"
                + "    dateRange(" + date + (now.getYear() - 1) + ", " + date + now.getYear() + "), !dateRange(" + (now.getYear() + 1) + "),\n"
                + "    timeRange(" + now.getHour() + "), !timeRange(0, " + now.getHour() + "),\n"
                + "    !isInNet(host, '127.0.0.0', '255.0.0.0')];\n"
                + "  for (var i = 0; i < checks.length; i++) { if (!checks[i]) return 'PROXY localhost:' + (1000 + i); }\n"
                + "  return 'DIRECT';\n"
                + "}\n";
        System.setProperty(PAC_URL_PROPERTY, Files.writeString(folder.resolve("clock.pac"), script).toUri().toString());
        try {
            // A fresh PacProxySelector is used so it reads the clock script now named by the
            // property.
            assertEquals(Collections.singletonList(Proxy.NO_PROXY), new PacProxySelector().select(URI.create("http://10.1.2.3/")));
        } finally {
            // Restored to the first script rather than cleared so any test that runs afterwards
            // still resolves through it.
            System.setProperty(PAC_URL_PROPERTY, folder.resolve("proxy.pac").toUri().toString());
        }
    }

    private static String weekday(ZonedDateTime date) {
        return date.getDayOfWeek().name().substring(0, 3);
    }

    @Test
    void proxyChosenByTheScriptIsHandedOnToTheBootstrap() {
        // app.example.test resolves to localhost:3128, and that one proxy is expected as host and
        // port options for http, https and ftp, in that order.
        assertEquals(Arrays.asList("-Dhttp.proxyHost=localhost", "-Dhttp.proxyPort=3128",
                        "-Dhttps.proxyHost=localhost", "-Dhttps.proxyPort=3128",
                        "-Dftp.proxyHost=localhost", "-Dftp.proxyPort=3128"),
                new ProxyVmOptionRetriever().getProxyVmOptions("http://app.example.test/"));
    }
}
