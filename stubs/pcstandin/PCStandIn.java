/*
 * Stand-in for the PC program that the DallaBex phone app pairs with; it is not part of the app.
 * A small JeroMQ program that plays the PC's side of each conversation, as the phone's code reads
 * it: pairing, heartbeat, backup (written to its folder), sending files to the phone, announcing
 * itself to the phone, and the disconnects of both sides. Tests and runs use it on loopback.
 */
package pcstandin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.zeromq.SocketType;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;
import org.zeromq.ZMsg;

public class PCStandIn implements AutoCloseable {
    /** The phone's fixed ports: receiving files, announcing itself, waiting for the PC's disconnect. */
    public static final int PHONE_RECEIVE_PORT = 13965;
    public static final int PHONE_DETECT_PORT = 24639;
    public static final int PHONE_DISCONNECT_PORT = 34926;
    /** Where the phone tells this PC, on the heartbeat host, that it disconnects. */
    public static final int DISCONNECT_PORT = 4358;
    private static final int CHUNK = 300000;

    private final String pcID;
    private final String pcName;
    private final String heartbeatAddressPort;
    private final String backupAddressPort;
    private final File folder;
    private final long roomLimit;
    private final ZContext context = new ZContext();
    private final List<Thread> threads = new ArrayList<>();
    private volatile boolean running = true;
    private volatile boolean keepConnected = true;
    private FileOutputStream backupFile;
    private long backupLeft;

    /** The phone's state in its last heartbeat, "Connected" or "Disconnected". */
    public volatile String lastHeartbeatState;
    /** How many "Disconnected" messages the phone sent to DISCONNECT_PORT. */
    public volatile int phoneDisconnects;
    /** How many heartbeats came. */
    public volatile int heartbeats;
    /** After this many files of a backup, one chunk goes unanswered and its file is dropped, as a PC that stalls. */
    public volatile int stallAfterFiles = -1;
    private int filesBackedUp;

    private interface Handler {
        void handle(ZMQ.Socket socket, ZMsg msg) throws IOException;
    }

    public PCStandIn(String pcID, String pcName, String host, int pairPort, int heartbeatPort, int backupPort,
                     File folder, long roomLimit) {
        this.pcID = pcID;
        this.pcName = pcName;
        this.heartbeatAddressPort = host + ":" + heartbeatPort;
        this.backupAddressPort = host + ":" + backupPort;
        this.folder = folder;
        this.roomLimit = roomLimit;
        serve(SocketType.ROUTER, host + ":" + pairPort, this::pair);
        serve(SocketType.ROUTER, heartbeatAddressPort, this::heartbeat);
        serve(SocketType.ROUTER, backupAddressPort, this::backup);
        serve(SocketType.REP, host + ":" + DISCONNECT_PORT, this::phoneDisconnect);
    }

    private void serve(SocketType type, String addressPort, Handler handler) {
        ZMQ.Socket socket = context.createSocket(type);
        socket.setReceiveTimeOut(200);
        socket.bind("tcp://" + addressPort);
        Thread thread = new Thread(() -> {
            while (running) {
                ZMsg msg = ZMsg.recvMsg(socket);
                if (msg == null) {
                    continue;
                }
                try {
                    handler.handle(socket, msg);
                } catch (IOException e) {
                    log("error: " + e);
                }
            }
        });
        thread.start();
        threads.add(thread);
    }

    private static void log(String text) {
        System.out.println("[PC stand-in] " + text);
    }

    private static void reply(ZMQ.Socket socket, String identity, String... frames) {
        ZMsg msg = new ZMsg();
        msg.add(identity);
        for (String frame : frames) {
            msg.add(frame);
        }
        msg.send(socket);
    }

    /** In: [id, deviceName, androidID, phoneIP]. Out: [id, pcID, heartbeat address, pcName, backup address]. */
    private void pair(ZMQ.Socket socket, ZMsg msg) {
        String identity = msg.popString();
        log("paired with " + msg.popString() + " (" + msg.popString() + ") at " + msg.popString());
        reply(socket, identity, pcID, heartbeatAddressPort, pcName, backupAddressPort);
    }

    /** In: [id, phoneInfo, androidID, phoneIP, state]. Out: [id, "Connected" or "Disconnected", pcID]. */
    private void heartbeat(ZMQ.Socket socket, ZMsg msg) {
        String identity = msg.popString();
        lastHeartbeatState = msg.getLast().toString();
        heartbeats++;
        reply(socket, identity, keepConnected ? "Connected" : "Disconnected", pcID);
    }

    private void phoneDisconnect(ZMQ.Socket socket, ZMsg msg) {
        log("the phone says " + msg.popString());
        phoneDisconnects++;
        socket.send("OK");
    }

    /**
     * In: [id, total] -> "sufficient" when it fits the room; per file [id, name, size, dirType,
     * "backingUp"], then [id, chunk] until size bytes came, each answered "fetch" and the last
     * "fileEnd"; finally [id, name, size, dirType, "backingEnd"].
     */
    private void backup(ZMQ.Socket socket, ZMsg msg) throws IOException {
        String identity = msg.popString();
        if (msg.size() == 4) {
            String name = new File(msg.popString()).getName();
            long size = Long.parseLong(msg.popString());
            File dir = new File(folder, msg.popString());
            if (!"backingUp".equals(msg.popString())) {
                log("backup ended");
                return;
            }
            dir.mkdirs();
            backupFile = new FileOutputStream(new File(dir, name));
            backupLeft = size;
            reply(socket, identity, "fetch");
        } else if (backupFile == null) {
            long total = Long.parseLong(msg.popString());
            long room = Math.min(folder.getFreeSpace(), roomLimit);
            log("backup of " + total + " bytes asked, room for " + room);
            filesBackedUp = 0;
            reply(socket, identity, total <= room ? "sufficient" : "insufficient");
        } else {
            if (filesBackedUp == stallAfterFiles) {
                stallAfterFiles = -1;
                backupFile.close();
                backupFile = null;
                log("no answer to a chunk");
                return;
            }
            byte[] chunk = msg.pop().getData();
            backupFile.write(chunk);
            backupLeft -= chunk.length;
            if (backupLeft > 0) {
                reply(socket, identity, "fetch");
            } else {
                backupFile.close();
                backupFile = null;
                filesBackedUp++;
                reply(socket, identity, "fileEnd");
            }
        }
    }

    /** The heartbeat answers "Connected" while true, else "Disconnected", which drops the phone. */
    public void setKeepConnected(boolean keepConnected) {
        this.keepConnected = keepConnected;
    }

    /** The phone's ROUTER sockets read the identity as text and send it back: it must be text. */
    private ZMQ.Socket dealer() {
        ZMQ.Socket dealer = context.createSocket(SocketType.DEALER);
        dealer.setIdentity(pcID.getBytes());
        dealer.setReceiveTimeOut(30000);
        return dealer;
    }

    /**
     * Sends files to the phone chunk by chunk. Returns the phone's answer to the total size
     * ("sufficient", "insufficient", "WritePermissionError"), or what stopped a file.
     */
    public String sendFiles(String phoneIP, File... files) throws IOException {
        ZMQ.Socket socket = dealer();
        try {
            socket.connect("tcp://" + phoneIP + ":" + PHONE_RECEIVE_PORT);
            long total = 0;
            for (File file : files) {
                total += file.length();
            }
            socket.send(Long.toString(total));
            String answer = socket.recvStr();
            if (!"sufficient".equals(answer)) {
                return answer;
            }
            byte[] buffer = new byte[CHUNK];
            for (File file : files) {
                socket.sendMore(file.getName());
                socket.send("sending");
                String command = socket.recvStr();
                try (FileInputStream in = new FileInputStream(file)) {
                    for (; "fetch".equals(command); command = socket.recvStr()) {
                        int length = in.readNBytes(buffer, 0, CHUNK);
                        if (length == 0) {
                            socket.send("dallabex");
                        } else {
                            socket.send(buffer, 0, length, 0);
                        }
                    }
                }
                if (!"fileEnd".equals(command)) {
                    return command;
                }
                log("sent " + file.getName());
            }
            socket.sendMore(files.length > 0 ? files[files.length - 1].getName() : "");
            socket.send("sendingEnd");
            return answer;
        } finally {
            context.destroySocket(socket);
        }
    }

    /**
     * Waits for the phone's announcement "phoneIP:port" and answers it with this PC's id,
     * addresses and command. Returns the phone's state in its answer, or null.
     */
    public String announce(String phoneIP, String command) {
        ZMQ.Socket subscriber = context.createSocket(SocketType.SUB);
        subscriber.setReconnectIVL(10);
        subscriber.setReceiveTimeOut(60000);
        subscriber.subscribe(ZMQ.SUBSCRIPTION_ALL);
        subscriber.connect("tcp://" + phoneIP + ":" + PHONE_DETECT_PORT);
        String phoneAddressPort = subscriber.recvStr();
        context.destroySocket(subscriber);
        if (phoneAddressPort == null) {
            return null;
        }
        ZMQ.Socket dealer = dealer();
        try {
            dealer.connect("tcp://" + phoneAddressPort);
            dealer.sendMore(pcID);
            dealer.sendMore(heartbeatAddressPort);
            dealer.sendMore(command);
            dealer.send(backupAddressPort);
            ZMsg answer = ZMsg.recvMsg(dealer);
            return answer == null ? null : answer.getLast().toString();
        } finally {
            context.destroySocket(dealer);
        }
    }

    /** Tells the phone that this PC disconnects. Returns its answer ("OK"), or null. */
    public String disconnectPhone(String phoneIP) {
        ZMQ.Socket requester = context.createSocket(SocketType.REQ);
        try {
            requester.setReceiveTimeOut(10000);
            requester.connect("tcp://" + phoneIP + ":" + PHONE_DISCONNECT_PORT);
            requester.send("Disconnected");
            return requester.recvStr();
        } finally {
            context.destroySocket(requester);
        }
    }

    @Override
    public void close() throws InterruptedException, IOException {
        running = false;
        for (Thread thread : threads) {
            thread.join();
        }
        if (backupFile != null) {
            backupFile.close();
        }
        context.close();
    }

    /**
     * Arguments: pcID pcName host pairPort heartbeatPort backupPort folder [roomLimit]. Then
     * reads commands: "send phoneIP file...", "announce phoneIP", "disconnect phoneIP", "drop".
     */
    public static void main(String[] args) throws Exception {
        long roomLimit = args.length > 7 ? Long.parseLong(args[7]) : Long.MAX_VALUE;
        try (PCStandIn pc = new PCStandIn(args[0], args[1], args[2], Integer.parseInt(args[3]),
                Integer.parseInt(args[4]), Integer.parseInt(args[5]), new File(args[6]), roomLimit)) {
            log("QR code text: " + args[2] + ":" + args[3]);
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                String[] words = line.trim().split("\\s+");
                if (words[0].equals("send") && words.length > 2) {
                    File[] files = Arrays.stream(words, 2, words.length).map(File::new).toArray(File[]::new);
                    log("phone: " + pc.sendFiles(words[1], files));
                } else if (words[0].equals("announce") && words.length > 1) {
                    log("phone: " + pc.announce(words[1], "Connected"));
                } else if (words[0].equals("disconnect") && words.length > 1) {
                    log("phone: " + pc.disconnectPhone(words[1]));
                } else if (words[0].equals("drop")) {
                    pc.setKeepConnected(false);
                }
            }
        }
    }
}
