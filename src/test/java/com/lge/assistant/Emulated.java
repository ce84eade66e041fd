package com.lge.assistant;

import android.os.Build;

import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSystemProperties;

import stub.server.StubServers;

/**
 * The emulated device and the stand-in servers that the tests share.
 */
public final class Emulated {
    private Emulated() {
    }

    /** A vendor device: Build brand and manufacturer "lge". */
    public static void vendorDevice() {
        ShadowBuild.setBrand("lge");
        ShadowBuild.setManufacturer("LGE");
        ShadowBuild.setModel("LM-TEST");
    }

    /** Neither the vendor's device nor the emulator. */
    public static void otherDevice() {
        ShadowBuild.setBrand("acme");
        ShadowBuild.setManufacturer("acme");
        ShadowBuild.setDevice("phone");
    }

    /** SIM operator codes ("25001"), one per slot; none for no SIM. */
    public static void sims(String... operators) {
        ShadowSystemProperties.override("gsm.sim.operator.numeric", operators.length > 0 ? operators[0] : "");
        ShadowSystemProperties.override("gsm.sim.operator.numeric.2", operators.length > 1 ? operators[1] : "");
    }

    public static void startServers() {
        StubServers.start();
    }

    public static void stopServers() {
        StubServers.stop();
    }
}
