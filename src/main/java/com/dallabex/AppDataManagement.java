/*
 * Keeps the app's saved settings in the ObjectBox store that the application object returns from
 * getBoxStore(). The first ConnectedInfo record holds this device's generated Android ID and the
 * ID of the connected PC, and one ComputerInfo record per PC is keyed by its computerID. Each data
 * method fetches its Box from the passed-in application on every call, so no call depends on an
 * earlier one having run. The per-PC getters and setters look a record up by computerID and take
 * the first match, answer null or false when there is none, and save changes by calling put on the
 * found object. The two test helpers at the end drive these paths and must run in order,
 * createPCInfoTest first.
 */
package com.dallabex;

import io.objectbox.Box;
import io.objectbox.BoxStore;
import io.objectbox.query.Query;
import io.objectbox.query.QueryBuilder;

import java.util.List;

import junit.framework.Assert;

public class AppDataManagement {

    public static boolean debugMode = true;

    /**
     * Each ComputerInfo method reassigns this from the given app's store before using it, so it
     * holds the box of the most recent call, shared by all callers.
     */
    private static Box<ComputerInfo> computerInfoBox;
    /**
     * Reassigned at the start of each ConnectedInfo method, in the same way as computerInfoBox.
     */
    private static Box<ConnectedInfo> connectedInfoBox;

    /**
     * Returns the device ID stored in the first ConnectedInfo record. On first use, when no record
     * exists, it creates and saves one, so repeated calls return the same string.
     */
    public static String getAndroidID(DallaBexApp myApp) {

        BoxStore boxStore = myApp.getBoxStore();
        connectedInfoBox = boxStore.boxFor(ConnectedInfo.class);

        String androidIDStr;

        List<ConnectedInfo> connectedInfoList = connectedInfoBox.getAll();
        if (connectedInfoList == null || connectedInfoList.isEmpty()) {
            // The ID is built from the current time in milliseconds: a clock value of 1234567
            // gives "Android-1234567".
            long tStart = System.currentTimeMillis();
            androidIDStr = "Android-" + Long.toString(tStart);
            // Saving with id 0 lets ObjectBox assign a new id on put. "none" marks that no PC is
            // connected, and getConnectedPCID turns it back into null.
            ConnectedInfo connectedInfoNew = new ConnectedInfo(0, androidIDStr, "none");
            connectedInfoBox.put(connectedInfoNew);
        } else {
            // Only the first record is read; any later ConnectedInfo records are ignored here and
            // in the other ConnectedInfo methods.
            androidIDStr = connectedInfoList.get(0).getAndroidID();
        }
        // 查找完成，或者创建并插入了新对象完成，返回值
        return androidIDStr;
    }

    /**
     * Returns the saved PC ID, or null when no record exists yet or the stored value is null or
     * the placeholder.
     */
    public static String getConnectedPCID(DallaBexApp myApp) {

        BoxStore boxStore = myApp.getBoxStore();
        connectedInfoBox = boxStore.boxFor(ConnectedInfo.class);

        String connectedPCID = null;

        List<ConnectedInfo> connectedInfoList = connectedInfoBox.getAll();
        if (connectedInfoList != null && !connectedInfoList.isEmpty()) {
            connectedPCID = connectedInfoList.get(0).getConnectedPCID();
            // A record created by getAndroidID holds "none", so the method returns null until
            // setConnectedPCID stores a real ID.
            if(connectedPCID == null || connectedPCID.equals("none")) connectedPCID = null;
        }
        return connectedPCID;
    }


    /**
     * Stores the connected PC ID in the first ConnectedInfo record, creating that record if
     * needed.
     */
    public static void setConnectedPCID(DallaBexApp myApp, String connectedPCID) {

        BoxStore boxStore = myApp.getBoxStore();
        connectedInfoBox = boxStore.boxFor(ConnectedInfo.class);

        // A null ID leaves the store unchanged, though the box lookup above has already run.
        if(connectedPCID == null) return;

        ConnectedInfo connectedInfoExisted;
        List<ConnectedInfo> connectedInfoList = connectedInfoBox.getAll();
        if (connectedInfoList == null || connectedInfoList.isEmpty()) {
            // No record exists, for example when getAndroidID was never called. It makes a device
            // ID in the same "Android-" plus milliseconds form, and a later getAndroidID returns
            // this one instead of creating another.
            long tStart = System.currentTimeMillis();
            String androidIDStr = "Android-" + Long.toString(tStart);
            connectedInfoExisted = new ConnectedInfo(0, androidIDStr, connectedPCID);
        } else {
            // 找到该对象，或新建该对象
            connectedInfoExisted = connectedInfoList.get(0);
            connectedInfoExisted.setConnectedPCID(connectedPCID);
        }
        // The found record keeps its non-zero id, so put overwrites its row; a new object gets an
        // id assigned.
        connectedInfoBox.put(connectedInfoExisted);
    }


    /**
     * Inserts a PC record when computerID is unknown, otherwise updates the existing one.
     */
    public static void createPCInfo(DallaBexApp myApp, String computerID,
                                    String computerName, String autoConnectAddressPort, String backupAddressPort,
                                    boolean autoConnect, boolean autoTransfer) {

        BoxStore boxStore = myApp.getBoxStore();
        computerInfoBox = boxStore.boxFor(ComputerInfo.class);

        // 查找是否存在该电脑
        QueryBuilder<ComputerInfo> builder = computerInfoBox.query();
        // Matches on exact computerID. findFirst gives the first match if several records share an
        // ID, and null if none does.
        builder.equal(ComputerInfo_.computerID, computerID);
        Query<ComputerInfo> query = builder.build();
        ComputerInfo computerInfoExisted = query.findFirst();

        if(computerInfoExisted == null) {
            // 不存在，说明是新添加的，在DB中新建一个对象
            ComputerInfo newComputerInfo = new ComputerInfo(0, computerID,
                    computerName, autoConnectAddressPort, backupAddressPort, autoConnect, autoTransfer);
            computerInfoBox.put(newComputerInfo);
        } else {
            // 存在，更新其中的属性
            computerInfoExisted.setComputerName(computerName);
            // Only the name and the two address-port strings are updated here. The autoConnect and
            // autoTransfer arguments are ignored for an existing PC; setAutoConnect and
            // setAutoTransfer change those.
            computerInfoExisted.setAutoConnectAddressPort(autoConnectAddressPort);
            computerInfoExisted.setBackupAddressPort(backupAddressPort);
            computerInfoBox.put(computerInfoExisted);
        }
    }


    /***
     * 查询指定PCID的电脑名
     *
     * @param myApp  应用的对象，来自Android系统
     * @param computerID 电脑ID
     * @return  电脑名，为null表示不存在这个ID
     */
    public static String getComputerName(DallaBexApp myApp, String computerID) {
        BoxStore boxStore = myApp.getBoxStore();
        computerInfoBox = boxStore.boxFor(ComputerInfo.class);

        QueryBuilder<ComputerInfo> builder = computerInfoBox.query();
        builder.equal(ComputerInfo_.computerID, computerID);
        Query<ComputerInfo> query = builder.build();
        // A record whose stored name is null also returns null, which looks the same as an unknown
        // ID.
        ComputerInfo computerInfoExisted = query.findFirst();
        String computerName = null;
        if(computerInfoExisted == null) {
            // 不存在，什么都不做
        } else {
            // 存在，读取其中的属性
            computerName = computerInfoExisted.getComputerName();
        }
        return computerName;
    }

    /**
     * Returns true only when a record with computerID exists and has been saved again with the new
     * name. It never creates a record.
     */
    public static boolean setComputerName(DallaBexApp myApp, String computerID, String computerName) {
        boolean result = false;
        BoxStore boxStore = myApp.getBoxStore();
        computerInfoBox = boxStore.boxFor(ComputerInfo.class);

        QueryBuilder<ComputerInfo> builder = computerInfoBox.query();
        builder.equal(ComputerInfo_.computerID, computerID);
        Query<ComputerInfo> query = builder.build();
        ComputerInfo computerInfoExisted = query.findFirst();
        if(computerInfoExisted == null) {
            // 不存在，什么都不做
        } else {
            // 存在，更新其中的属性
            computerInfoExisted.setComputerName(computerName);
            computerInfoBox.put(computerInfoExisted);
            result = true;
        }
        return result;
    }

    /***
     * 获得指定PC的自动连接地址:端口
     * @param myApp    应用对象
     * @param computerID    电脑ID，标识一台电脑
     * @return  地址端口字符串，如果为null，则表示无此电脑ID
     */
    public static String getAutoConnectAddressPort(DallaBexApp myApp, String computerID) {
        BoxStore boxStore = myApp.getBoxStore();
        computerInfoBox = boxStore.boxFor(ComputerInfo.class);

        QueryBuilder<ComputerInfo> builder = computerInfoBox.query();
        builder.equal(ComputerInfo_.computerID, computerID);
        Query<ComputerInfo> query = builder.build();
        ComputerInfo computerInfoExisted = query.findFirst();
        // As with the name, a stored null address is returned as null, just like an unknown ID.
        String ipPortStr = null;
        if(computerInfoExisted == null) {
            // 不存在，什么都不做
        } else {
            // 存在，读取其中的属性
            ipPortStr = computerInfoExisted.getAutoConnectAddressPort();
        }
        return ipPortStr;
    }


    /***
     * 设置指定PC的自动连接地址和端口
     * @param computerID 电脑ID，标识一台电脑
     * @param pcAddressPort   地址端口字符串
     * @return  true/false,设置是否成功
     */
    public static boolean setAutoConnectAddressPort(DallaBexApp myApp, String computerID, String pcAddressPort) {
        boolean result = false;
        BoxStore boxStore = myApp.getBoxStore();
        computerInfoBox = boxStore.boxFor(ComputerInfo.class);

        QueryBuilder<ComputerInfo> builder = computerInfoBox.query();
        builder.equal(ComputerInfo_.computerID, computerID);
        Query<ComputerInfo> query = builder.build();
        ComputerInfo computerInfoExisted = query.findFirst();
        if(computerInfoExisted == null) {
            // 不存在，什么都不做
        } else {
            // 存在，更新其中的属性
            computerInfoExisted.setAutoConnectAddressPort(pcAddressPort);
            computerInfoBox.put(computerInfoExisted);
            result = true;
        }
        return result;
    }


    /***
     * 获得指定PC的备份地址:端口
     * @param computerID    电脑ID，标识一台电脑
     * @return  地址端口字符串，如果为null，则表示无此电脑ID
     */
    public static String getBackupAddressPort(DallaBexApp myApp, String computerID) {
        BoxStore boxStore = myApp.getBoxStore();
        computerInfoBox = boxStore.boxFor(ComputerInfo.class);

        QueryBuilder<ComputerInfo> builder = computerInfoBox.query();
        builder.equal(ComputerInfo_.computerID, computerID);
        Query<ComputerInfo> query = builder.build();
        ComputerInfo computerInfoExisted = query.findFirst();
        // Returns null both for an unknown ID and for a PC whose backup address was saved as null.
        String ipPortStr = null;
        if(computerInfoExisted == null) {
            // 不存在，什么都不做
        } else {
            // 存在，读取其中的属性
            ipPortStr = computerInfoExisted.getBackupAddressPort();
        }
        return ipPortStr;
    }


    /***
     * 设置指定PC的备份地址和端口
     * @param computerID 电脑ID，标识一台电脑
     * @param pcAddressPort   地址端口字符串
     * @return  true/false,设置是否成功
     */
    public static boolean setBackupAddressPort(DallaBexApp myApp, String computerID, String pcAddressPort) {
        boolean result = false;
        BoxStore boxStore = myApp.getBoxStore();
        computerInfoBox = boxStore.boxFor(ComputerInfo.class);

        QueryBuilder<ComputerInfo> builder = computerInfoBox.query();
        builder.equal(ComputerInfo_.computerID, computerID);
        Query<ComputerInfo> query = builder.build();
        ComputerInfo computerInfoExisted = query.findFirst();
        if(computerInfoExisted == null) {
            // 不存在，什么都不做
        } else {
            // 存在，更新其中的属性
            computerInfoExisted.setBackupAddressPort(pcAddressPort);
            computerInfoBox.put(computerInfoExisted);
            result = true;
        }
        return result;
    }


    /***
     * 获得指定PC的自动连接开关设置
     * @param computerID 电脑ID，标识一台电脑
     * @return  true/false; true为自动连接，false为不自动连接或没有找到这台电脑
     */
    public static boolean getAutoConnect(DallaBexApp myApp, String computerID) {
        BoxStore boxStore = myApp.getBoxStore();
        computerInfoBox = boxStore.boxFor(ComputerInfo.class);

        QueryBuilder<ComputerInfo> builder = computerInfoBox.query();
        builder.equal(ComputerInfo_.computerID, computerID);
        Query<ComputerInfo> query = builder.build();
        ComputerInfo computerInfoExisted = query.findFirst();
        // Stays false for an unknown ID, so a false result cannot tell a missing PC from one with
        // auto-connect switched off.
        boolean autoConnect = false;
        if(computerInfoExisted == null) {
            // 不存在，什么都不做
        } else {
            // 存在，读取其中的属性
            autoConnect = computerInfoExisted.getAutoConnect();
        }
        return autoConnect;
    }


    /***
     * 设置指定PC的自动连接开关
     * @param computerID 电脑ID，标识一台电脑
     * @return  true/false,设置是否成功
     */
    public static boolean setAutoConnect(DallaBexApp myApp, String computerID, boolean autoConnect) {
        boolean result = false;
        BoxStore boxStore = myApp.getBoxStore();
        computerInfoBox = boxStore.boxFor(ComputerInfo.class);

        QueryBuilder<ComputerInfo> builder = computerInfoBox.query();
        builder.equal(ComputerInfo_.computerID, computerID);
        Query<ComputerInfo> query = builder.build();
        ComputerInfo computerInfoExisted = query.findFirst();
        if(computerInfoExisted == null) {
            // 不存在，什么都不做
        } else {
            // 存在，更新其中的属性
            computerInfoExisted.setAutoConnect(autoConnect);
            computerInfoBox.put(computerInfoExisted);
            result = true;
        }
        return result;
    }


    /***
     * 获得指定PC的自动传输开关设置
     * @param computerID 电脑ID，标识一台电脑
     * @return  true/false; true为自动传输，false为不自动传输或没有找到这台电脑
     */
    public static boolean getAutoTransfer(DallaBexApp myApp, String computerID) {
        BoxStore boxStore = myApp.getBoxStore();
        computerInfoBox = boxStore.boxFor(ComputerInfo.class);

        QueryBuilder<ComputerInfo> builder = computerInfoBox.query();
        builder.equal(ComputerInfo_.computerID, computerID);
        Query<ComputerInfo> query = builder.build();
        ComputerInfo computerInfoExisted = query.findFirst();
        boolean autoTransfer = false;
        if(computerInfoExisted == null) {
            // 不存在，什么都不做
        } else {
            // 存在，读取其中的属性
            autoTransfer = computerInfoExisted.getAutoTransfer();
        }
        return autoTransfer;
    }


    /***
     * 设置指定PC的自动传输开关
     * @param computerID 电脑ID，标识一台电脑
     * @return  true/false,设置是否成功
     */
    public static boolean setAutoTransfer(DallaBexApp myApp, String computerID, boolean autoTransfer) {
        boolean result = false;
        BoxStore boxStore = myApp.getBoxStore();
        computerInfoBox = boxStore.boxFor(ComputerInfo.class);

        QueryBuilder<ComputerInfo> builder = computerInfoBox.query();
        builder.equal(ComputerInfo_.computerID, computerID);
        Query<ComputerInfo> query = builder.build();
        ComputerInfo computerInfoExisted = query.findFirst();
        if(computerInfoExisted == null) {
            // 不存在，什么都不做
        } else {
            // 存在，更新其中的属性
            computerInfoExisted.setAutoTransfer(autoTransfer);
            computerInfoBox.put(computerInfoExisted);
            result = true;
        }
        return result;
    }





    /**
     * Calls createPCInfo twice per ID. The first call inserts the record if it is absent and the
     * second takes the update path, so a store without these IDs ends with one record for each.
     */
    public static void createPCInfoTest(DallaBexApp myApp) {
        createPCInfo(myApp, "PC-12345", "PC", "123", "456", true, true);
        createPCInfo(myApp, "PC-12345", "PC", "123", "456", true, true);
        createPCInfo(myApp, "PC-65849", "PC", "123", "456", true, true);
        createPCInfo(myApp, "PC-65849", "PC", "123", "456", true, true);
    }

    
    /**
     * Expects "PC-12345" to exist, so createPCInfoTest must run first, and "PC-38465" to be
     * absent. Any failed assertion throws. It writes to the real store: the connected PC ID
     * becomes "PC-weieuy", and the ports and flags of "PC-12345" change.
     */
    public static void testSetAndGetInfo(DallaBexApp myApp) throws Exception {

        // On an empty store the first getConnectedPCID returns null. The two getAndroidID calls
        // return the same ID, because the first one creates the record. After the set,
        // getConnectedPCID returns "PC-weieuy".
        getConnectedPCID(myApp);
        getAndroidID(myApp);
        getAndroidID(myApp);
        getConnectedPCID(myApp);
        setConnectedPCID(myApp, "PC-weieuy");
        getConnectedPCID(myApp);

        String address = AppDataManagement.getAutoConnectAddressPort(myApp, "PC-12345");
        Assert.assertNotNull(address);
        boolean flag = AppDataManagement.setAutoConnectAddressPort(myApp, "PC-12345", "192.168.31.45:4567");
        Assert.assertEquals(flag, true);
        Assert.assertNotNull(AppDataManagement.getAutoConnectAddressPort(myApp, "PC-12345"));

        // A setter on an unknown ID returns false without creating a record, so the getter that
        // follows still returns null.
        flag = AppDataManagement.setAutoConnectAddressPort(myApp, "PC-38465", "192.168.31.45:4567");
        Assert.assertEquals(flag, false);
        Assert.assertNull(AppDataManagement.getAutoConnectAddressPort(myApp, "PC-38465"));

        AppDataManagement.getBackupAddressPort(myApp, "PC-12345");
        AppDataManagement.setBackupAddressPort(myApp, "PC-12345", "192.168.31.45:1267");
        AppDataManagement.getBackupAddressPort(myApp, "PC-12345");


        // For the unknown ID, both the setter and the getter return false. For "PC-12345", the
        // setter returns true and the getter reflects the new false value.
        Assert.assertEquals(AppDataManagement.setAutoConnect(myApp, "PC-38465", true), false);
        Assert.assertEquals(AppDataManagement.getAutoConnect(myApp, "PC-38465"), false);
        Assert.assertEquals(AppDataManagement.setAutoConnect(myApp, "PC-12345", false), true);
        Assert.assertEquals(AppDataManagement.getAutoConnect(myApp, "PC-12345"), false);

        Assert.assertEquals(AppDataManagement.setAutoTransfer(myApp, "PC-38465", true), false);
        Assert.assertEquals(AppDataManagement.getAutoTransfer(myApp, "PC-38465"), false);
        Assert.assertEquals(AppDataManagement.setAutoTransfer(myApp, "PC-12345", false), true);
        Assert.assertEquals(AppDataManagement.getAutoTransfer(myApp, "PC-12345"), false);
    }
    
    
}
