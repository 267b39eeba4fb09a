/*
 * Seeds and updates PC records and appends log entries, then reads each back through the same
 * static helpers. Every assertion therefore checks what the store returns.
 */
package com.dallabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

/**
 * AppDataManagement and AppLogManagement on the real store that DallaBexApp builds.
 */
public class DataTest extends AppTest {
    @Test
    public void dataCallsOnTheStore() throws Exception {
        AppDataManagement.createPCInfoTest(app);
        AppDataManagement.testSetAndGetInfo(app);
        assertEquals(AppDataManagement.getAndroidID(app), AppDataManagement.getAndroidID(app));
        assertTrue(AppDataManagement.getAndroidID(app).startsWith("Android-"));
        assertEquals("PC-weieuy", AppDataManagement.getConnectedPCID(app));
        assertEquals("192.168.31.45:1267", AppDataManagement.getBackupAddressPort(app, "PC-12345"));
        // The two seeding helpers leave exactly two ComputerInfo rows.
        assertEquals(2, app.getBoxStore().boxFor(ComputerInfo.class).count());

        AppLogManagement.logInfo(app, "DataTest", "dataCallsOnTheStore", "first");
        AppLogManagement.logInfo(app, "DataTest", "dataCallsOnTheStore", "second");
        // Entries come back in the order they were written, so the first call's entry sits at
        // index 0.
        List<AppLogInfo> log = AppLogManagement.getAllLogInfo(app);
        assertEquals(2, log.size());
        assertEquals("second", log.get(1).description);
        assertEquals("dataCallsOnTheStore", log.get(0).functionName);
    }

    @Test
    public void aNewPCKeepsItsFlagsAndAnUpdateKeepsThem() {
        // Before any record is created there is no connected PC, and the lookup gives null.
        assertNull(AppDataManagement.getConnectedPCID(app));
        AppDataManagement.createPCInfo(app, "PC-1", "Old name", "10.0.0.2:1", "10.0.0.2:2", true, false);
        // A second createPCInfo with the same ID updates that record. The name and auto-connect
        // address take the new values, but the flags keep the first call's true and false instead
        // of the new false and true.
        AppDataManagement.createPCInfo(app, "PC-1", "New name", "10.0.0.3:1", "10.0.0.3:2", false, true);
        assertEquals("New name", AppDataManagement.getComputerName(app, "PC-1"));
        assertEquals("10.0.0.3:1", AppDataManagement.getAutoConnectAddressPort(app, "PC-1"));
        assertTrue(AppDataManagement.getAutoConnect(app, "PC-1"));
        assertEquals(false, AppDataManagement.getAutoTransfer(app, "PC-1"));
        // Setting the name for an ID with no record returns false.
        assertEquals(false, AppDataManagement.setComputerName(app, "PC-2", "x"));
    }
}
