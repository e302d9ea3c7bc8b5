package net.lanlelio.vpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.net.URI;
import java.util.function.BooleanSupplier;

import net.openvpn.openvpn.OpenVPNService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import server.ConfigServer;
import server.ExpiryServer;

/**
 * The host's part that Robolectric leaves out, shared by the start and the tests: the loopback stand-ins
 * for the config and expiry servers (on the ports of the lanlelio.apiUrl / lanlelio.expUrl settings), the
 * engine service the app binds and starts, and the launch through the manifest's launcher intent.
 */
public final class AppHost {
    public ConfigServer configServer;
    public ExpiryServer expiryServer;
    public OpenVPNService service;
    public ActivityController<MainActivity> controller;

    /** Starts both stub servers, serving the stubs' data file. */
    public AppHost startServers() throws Exception {
        configServer = new ConfigServer(port("lanlelio.apiUrl"), new File(ConfigServer.DEFAULT_DATA_FILE));
        expiryServer = new ExpiryServer(port("lanlelio.expUrl"));
        return this;
    }

    /** Creates the engine service, lets bindService reach it and launches MainActivity. */
    public MainActivity launch() {
        Application app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(OpenVPNService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, OpenVPNService.class), service.onBind(null));
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        pump(200);
        return controller.get();
    }

    /** Runs the main looper and hands the intents the app starts to the engine service, for ms. */
    public void pump(long ms) {
        until(() -> false, ms);
    }

    /** Pumps until the condition holds or timeoutMs passes; returns the condition. */
    public boolean until(BooleanSupplier condition, long timeoutMs) {
        Application app = RuntimeEnvironment.getApplication();
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                if (service != null) service.onStartCommand(intent, 0, 1);
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    public void stop() {
        if (controller != null) controller.pause().stop().destroy();
        if (configServer != null) configServer.stop();
        if (expiryServer != null) expiryServer.stop();
    }

    private static int port(String setting) {
        return URI.create(System.getProperty(setting)).getPort();
    }
}
