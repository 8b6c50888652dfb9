/*
 * Plays the device under Robolectric. bindEngine builds BeaconService and registers its binder, so
 * BeaconManager.bind connects to it. advertise builds a raw iBeacon frame and queues it as a scan
 * result on the shadow LE scanner, each time from a new device address. advance and the idleUntil
 * methods drive the main looper that the service's cycles and the callbacks run on.
 */
package com.evlabex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.evlabex.sdk.beacon.service.BeaconService;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Does the host's part under Robolectric: hands over the engine's binder as Android would, puts
 * advertisements on the air, and lets the main looper's time pass.
 */
public final class BeaconHost {
    /**
     * This counter gives every advertisement its own device address.
     */
    private static int devices = 0;

    public static void bindEngine() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, BeaconService.class);
        // setupService creates the service through its lifecycle, and its binder is what a later
        // bindService for this component receives.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BeaconService.class),
                Robolectric.setupService(BeaconService.class).onBind(intent));
    }

    /**
     * One iBeacon advertisement (type code 0x0215) from a device of its own.
     */
    public static void advertise(String uuid, int major, int minor, int txPower, int rssi) {
        // 0x15 completes the 0x0215 match bytes. With the layout m:2-3=0215, any other type code
        // yields a frame that fromScanRecord skips.
        advertise(0x15, uuid, major, minor, txPower, rssi);
    }

    public static void advertise(int typeCode, String uuid, int major, int minor, int txPower, int rssi) {
        // The uuid must be 32 hex digits once hyphens are gone, or parseInt or substring throws.
        String hex = uuid.replace("-", "");
        byte[] frame = new byte[30];
        // Two Bluetooth LE advertising structures: a 3-byte flags entry, then a 26-byte
        // manufacturer-specific entry (type 0xFF) with company id 0x004C in little-endian order.
        // The manufacturer data after the company id is frame[7..29], so layout offset 2 is
        // frame[7] and offset 24 is frame[29].
        byte[] head = {2, 1, 6, 26, (byte) 0xFF, 0x4C, 0x00, 0x02, (byte) typeCode};
        System.arraycopy(head, 0, frame, 0, head.length);
        for (int i = 0; i < 16; i++) {
            frame[9 + i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        // Major and minor are stored big-endian, so major 1 is {0x00, 0x01}, which
        // Identifier.toInt reads back as 1.
        frame[25] = (byte) (major >> 8);
        frame[26] = (byte) major;
        frame[27] = (byte) (minor >> 8);
        frame[28] = (byte) minor;
        // The tx power is stored as a signed byte: -59 becomes 0xC5, which BeaconIdentity reads
        // back as -59.
        frame[29] = (byte) txPower;
        // Device 0 is 00:11:22:33:00:00 and device 257 is 00:11:22:33:01:01.
        String address = String.format("00:11:22:33:%02X:%02X", devices / 256, devices % 256);
        devices++;
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).addScanResult(new ScanResult(
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address), ScanRecord.parseFromBytes(frame), rssi, 0));
    }

    public static void advance(long milliseconds) {
        // This moves the looper's clock and runs everything due in that time, including the
        // endCycle and startCycle steps of the service.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds));
    }

    /**
     * Runs the main looper, where HTTP answers are handed back, until done or ten seconds pass.
     */
    public static void idleUntil(BooleanSupplier done) {
        idleUntil(done, 10000);
    }

    /**
     * Half a second for HTTP answers that change nothing that a test sees.
     */
    public static void settle() {
        // The condition is never met, so this always takes the full 500 ms.
        idleUntil(() -> false, 500);
    }

    private static void idleUntil(BooleanSupplier done, long timeout) {
        long end = System.currentTimeMillis() + timeout;
        // The timeout is wall-clock time, not looper time, so the looper's clock does not move
        // here; only already-due tasks run.
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The sleep gives other threads time to post their answers to the looper between
                // runs.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of ending the wait early.
                throw new AssertionError(e);
            }
        }
    }
}
