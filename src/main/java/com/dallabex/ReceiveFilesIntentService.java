/*
 * Runs a file-receive server while the app's notification state is not NONE_NOTIFICATION. Each
 * round binds a ZeroMQ ROUTER socket on port 13965, waits for a request, reads a total size, and
 * checks storage access and free space. It replies "sufficient", "insufficient" or
 * "WritePermissionError", and after "sufficient" pulls each file chunk by chunk with "fetch"
 * messages. The static s_running flag stops a second start from queuing another loop, and
 * DallaBexApp.transferState marks a transfer in progress so an overlapping request is dropped.
 * Each round closes its socket and context before the next bind, and received files go to DCIM or
 * Downloads by type and are passed to the media scanner.
 */
package com.dallabex;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.ContextCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.zeromq.ZMQ;

/**
 * An {@link IntentService} subclass that receives files sent from the PC
 * on a separate handler thread.
 */
public class ReceiveFilesIntentService extends IntentService {
    /**
     * onHandleIntent checks for this action, so only intents built by startActionReceiveFiles run
     * the receive loop.
     */
    private static final String ACTION_RECEIVE = "com.dallabex.action.Receive";
    /**
     * Set when a start is requested; every exit of handleActionReceiveFiles, normal or by
     * exception, sets it back to false.
     */
    private static boolean s_running = false;

    public ReceiveFilesIntentService() {
        super("ReceiveFilesIntentService");
    }

    /**
     * Starts this service to receive files, unless it is already running.
     *
     * @see IntentService
     */
    public static void startActionReceiveFiles(Context context) {
        // While the flag is set, later calls do nothing, so only one receive loop is queued at a
        // time.
        if (!s_running) {
            s_running = true;
            Intent intent = new Intent(context, ReceiveFilesIntentService.class);
            intent.setAction(ACTION_RECEIVE);
            context.startService(intent);
        }

    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_RECEIVE.equals(action)) {
                handleActionReceiveFiles();
            }
        }
    }

    /**
     * To simplify socket context termination
     */
    public void closeSocketContext(ZMQ.Context mContext, ZMQ.Socket responder) {
        // The socket is closed before the context is terminated because ZeroMQ's term blocks until
        // every socket of the context is closed; with linger set, pending replies get up to that
        // many milliseconds to go out.
        responder.close();
        mContext.term();
    }

    /**
     * Receives files from the PC in the background thread while the PC stays connected.
     */
    private void handleActionReceiveFiles() {
        DallaBexApp myApp = ((DallaBexApp)getApplication());
        Context context = getApplicationContext();
        try {
            // NONE_NOTIFICATION means the PC is disconnected
            while (myApp.getNotificationState() != DallaBexApp.NONE_NOTIFICATION) {
                // A new context and socket are made each round, and each round ends by closing
                // them, so the next iteration can bind port 13965 again.
                ZMQ.Context mContext = ZMQ.context(1);
                // ROUTER puts the sender's identity frame in front of each incoming message;
                // replies below send that identity first with sendMore so they are routed back to
                // the same peer.
                ZMQ.Socket responder = mContext.socket(ZMQ.ROUTER);
                String socketBind = "tcp://*:13965";

                // The 3 s linger lets a queued reply such as "insufficient" be flushed on close.
                // The 10 s receive timeout makes recvStr return null instead of blocking forever,
                // so the disconnection check gets to run.
                responder.setLinger(3000);
                responder.setReceiveTimeOut(10 * 1000);
                responder.bind(socketBind);

                // Receive the request from PC or time out
                String filesSizeStr = null;
                String requestFromPC = null;

                // The first frame is the identity that ROUTER adds, which is why it is kept and
                // reused as the reply address.
                requestFromPC = responder.recvStr();
                // if it is null, waiting for PC request;
                while (requestFromPC == null) {
                    // After each null (a 10 s timeout) the disconnection state is checked again;
                    // on disconnection the socket is released and s_running is cleared, so a later
                    // startActionReceiveFiles can run.
                    if (myApp.getNotificationState() == DallaBexApp.NONE_NOTIFICATION) {
                        closeSocketContext(mContext, responder);

                        s_running = false;
                        return;
                    }

                    // Each wait cycle is therefore about the 10 s timeout plus this half second.
                    Thread.sleep(500);
                    requestFromPC = responder.recvStr();
                }

                // If another transfer is already marked active, this request gets no reply: the
                // socket is closed and the outer loop binds a fresh one for the next request.
                if (DallaBexApp.transferState) {
                    closeSocketContext(mContext, responder);
                } else {
                    // Set before the size is read, so any overlapping request sees a transfer in
                    // progress; every branch below sets it back to false when it ends.
                    DallaBexApp.transferState = true;

                    // The next frame holds the total bytes the PC wants to send, as decimal text.
                    filesSizeStr = responder.recvStr();
                    // Null means the size frame did not arrive within the receive timeout.
                    if (filesSizeStr == null) {
                        if (myApp.getNotificationState() == DallaBexApp.NONE_NOTIFICATION) {
                            closeSocketContext(mContext, responder);
                            DallaBexApp.transferState = false;

                            s_running = false;
                            return;
                        }

                        // Still connected, so the round is dropped and the outer loop binds a
                        // fresh socket.
                        closeSocketContext(mContext, responder);
                        DallaBexApp.transferState = false;
                    } else {
                        // Non-numeric text makes Long.parseLong throw; the outer catch then logs
                        // it and ends the service with both flags cleared.
                        long totalFilesSize = Long.parseLong(filesSizeStr); // convert to long

                        // A total of zero or less means nothing to receive; the round closes
                        // without a reply.
                        if (totalFilesSize <= 0) {
                            closeSocketContext(mContext, responder);
                            DallaBexApp.transferState = false;
                        } else {
                            File myCameraDir = null;
                            // DCIM under the emulated root is the target for images and videos;
                            // myCameraDir stays null when that root is null or not a directory.
                            File emulatedRootFile = GetFileInformation.getEmulatedRootFile(context);
                            if (null != emulatedRootFile && emulatedRootFile.isDirectory()) {
                                String emulatedRootFileStr = emulatedRootFile.getAbsolutePath();
                                String cameraDir = emulatedRootFileStr + "/DCIM";
                                myCameraDir = new File(cameraDir);
                            }

                            File downloadDir;

                            // Downloads takes other files when it exists and is writable;
                            // otherwise downloadDir falls back to the DCIM folder.
                            File downloadFile = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                            downloadDir = myCameraDir;
                            if (downloadFile != null && downloadFile.exists() && downloadFile.canWrite()) {
                                downloadDir = downloadFile;
                            }

                            // The transfer only goes ahead when DCIM exists and is writable;
                            // otherwise the else branch replies WritePermissionError.
                            if (null != myCameraDir && myCameraDir.exists() && myCameraDir.canWrite()) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    // From Android 6.0 (API 23), external storage write access is
                                    // a runtime permission, so the granted state is checked here.
                                    if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                        // Send back to PC the information telling the phone does not have WRITE_EXTERNAL_STORAGE permission
                                        responder.sendMore(requestFromPC);
                                        // A reply is two frames: the identity via sendMore, then
                                        // the status text.
                                        responder.send("WritePermissionError");
                                        // sleep 2 seconds to ensure PC receive the message
                                        Thread.sleep(2000);

                                        closeSocketContext(mContext, responder);

                                        DallaBexApp.transferState = false;

                                        // log info
                                        AppLogManagement.logInfo(myApp, "ReceiveFilesIntentService", "handleActionReceiveFiles", "WritePermissionError" );
                                        // continue goes to the next outer iteration, which binds a
                                        // fresh socket for a new request.
                                        continue;
                                    }
                                }

                                // Query the available free space of phone
                                long phoneAvailableSpace = myCameraDir.getFreeSpace();

                                // If insufficient space on the phone to receive the files
                                // At least 300MB left after receiving
                                if (phoneAvailableSpace <= (totalFilesSize + 300 * 1024 * 1024)) {
                                    // Send back to PC the information telling the phone does not have enough space to receive
                                    responder.sendMore(requestFromPC);
                                    // The space check above keeps a 300 MB margin, 314,572,800
                                    // bytes. For example, a 1 GiB transfer needs more than
                                    // 1,073,741,824 + 314,572,800 = 1,388,314,624 bytes free;
                                    // exactly that amount is still rejected because the test is
                                    // <=.
                                    responder.send("insufficient");
                                    // sleep 2 seconds to ensure PC receive the message
                                    Thread.sleep(2000);

                                    closeSocketContext(mContext, responder);

                                    DallaBexApp.transferState = false;

                                    continue;
                                }

                                // Sufficient space on the phone to receive the files
                                // Reply to PC's REQUEST
                                responder.sendMore(requestFromPC);
                                // "sufficient" tells the PC to begin. From here, each file starts
                                // with three frames: an identity, the file name, and a frame that
                                // reads "sendingEnd" when no more files follow.
                                responder.send("sufficient");

                                // Cleared to end the whole session on a lost identity, a failed or
                                // empty chunk, or a write error; null frames and "sendingEnd"
                                // leave the loop by break.
                                boolean transferUnfinished = true;
                                String fileIdentity;
                                String fileName;
                                String fileNameWithPath;
                                String fileTransferEnd;
                                long totalWriteData = 0;
                                // picDir and movieDir both name the DCIM root, so images and
                                // videos share one folder.
                                String picDir = myCameraDir.getAbsolutePath();
                                String movieDir = myCameraDir.getAbsolutePath();
                                String downloadPath = downloadDir.getAbsolutePath();
                                // Holds the path of each file whose stream was closed normally;
                                // all are passed to the media scanner after the session.
                                List<String> receivedFiles = new ArrayList<String>();

                                // Transfer the files
                                while (transferUnfinished) {
                                    // A disconnection ends the session; files already written stay
                                    // on disk and are still scanned.
                                    if (myApp.getNotificationState() == DallaBexApp.NONE_NOTIFICATION) {

                                        break;
                                    }

                                    fileIdentity = responder.recvStr();
                                    if (fileIdentity == null) {
                                        break;
                                    }

                                    fileName = responder.recvStr();
                                    if (fileName == null) {
                                        break;
                                    }
                                    // keep only the base name so the file stays inside the target folder
                                    fileName = new File(fileName).getName();

                                    fileTransferEnd = responder.recvStr();
                                    // Any value of this frame other than "sendingEnd" starts a
                                    // file transfer.
                                    if (null == fileTransferEnd || fileTransferEnd.equals("sendingEnd"))
                                    {
                                        break;
                                    }

                                    // If it is a picture file or a movie file,
                                    // save to DCIM folder.
                                    // Other types of file, save to Downloads folder
                                    String extension = GetFileInformation.getExtensionName(fileName);
                                    // The extension picks the folder: images and videos go to
                                    // DCIM, everything else to downloadPath.
                                    int fileType = GetFileInformation.getFileType(extension);

                                    if (GetFileInformation.IMAGE_TYPE == fileType) {
                                        fileNameWithPath = picDir + "/" + fileName;
                                    } else if (GetFileInformation.VIDEO_TYPE == fileType) {
                                        fileNameWithPath = movieDir + "/" + fileName;
                                    } else {
                                        fileNameWithPath = downloadPath + "/" + fileName;
                                    }

                                    // FileOutputStream creates the file if it does not exist.
                                    boolean fileTransferUnfinished = true;
                                    FileOutputStream fos = null;
                                    try {
                                        // The stream is opened without append, so an existing file
                                        // with the same name is overwritten.
                                        File file = new File(fileNameWithPath);
                                        fos = new FileOutputStream(file);
                                        // A chunk shorter than chunkSize marks the last chunk of a
                                        // file.
                                        int chunkSize = 300000;
                                        int writeSize = 0;

                                        // A chunk made of exactly these 8 bytes is taken as end of
                                        // file and not written; being shorter than chunkSize, it
                                        // also ends the chunk loop.
                                        String fileEndFlag = "dallabex";

                                        int fileEndFlagSize = fileEndFlag.length();

                                        // Each pass sends "fetch", then reads one identity frame
                                        // and one data frame.
                                        while (fileTransferUnfinished) {
                                            if (myApp.getNotificationState() == DallaBexApp.NONE_NOTIFICATION) {

                                                break;
                                            }

                                            // ask PC for the next chunk of the file
                                            responder.sendMore(fileIdentity);
                                            // The request goes to the identity from the latest
                                            // frame, which is refreshed on every chunk.
                                            responder.send("fetch");

                                            // receive identity from PC
                                            fileIdentity = responder.recvStr();
                                            // A null identity (timeout) ends the whole session,
                                            // not just this file.
                                            if (fileIdentity == null) {
                                                transferUnfinished = false;
                                                break;
                                            }

                                            // receive the content of file from PC
                                            byte[] buf = new byte[chunkSize + 10];

                                            // Reads at most chunkSize bytes of the next frame into
                                            // buf. A failed receive or an empty frame gives zero
                                            // or less, which ends the session.
                                            writeSize = responder.recv(buf, 0, chunkSize, 0);

                                            if (writeSize <= 0 ) {
                                                transferUnfinished = false;
                                                break;
                                            }

                                            // Only an 8-byte chunk can be the end marker; other
                                            // 8-byte content is written as usual.
                                            if (writeSize == fileEndFlagSize) {
                                               String str = new String(buf, 0, writeSize);

                                               // the end-of-file flag is not file content
                                               if (!fileEndFlag.equals(str)) {
                                                   fos.write(buf, 0, writeSize);

                                                   totalWriteData += writeSize;
                                               }
                                            } else {
                                                fos.write(buf, 0, writeSize);

                                                totalWriteData += writeSize;
                                            }

                                            // Example: a 700,000-byte file comes as 300,000,
                                            // 300,000 and 100,000 bytes. The third chunk is short,
                                            // so fileEnd is sent after three fetches.
                                            if (writeSize < chunkSize) {
                                                // file transferred over, set the state
                                                fileTransferUnfinished = false;
                                                // send fileEnd to PC
                                                responder.sendMore(fileIdentity);
                                                // After fileEnd, the outer loop waits for the next
                                                // file's three frames.
                                                responder.send("fileEnd");
                                            }
                                        }

                                        // Also reached after a break leaves the chunk loop early,
                                        // so a partly received file is still closed and added to
                                        // receivedFiles.
                                        fos.close();
                                        receivedFiles.add(fileNameWithPath);

                                    } catch (Exception e) {
                                        // The error path closes the stream, sends fileError to the
                                        // PC, waits 2 s for delivery and ends the session. An
                                        // IOException from close here goes to the outer catch.
                                        if (fos != null)
                                            fos.close();
                                        responder.sendMore(fileIdentity);
                                        responder.send("fileError");
                                        Thread.sleep(2000);

                                        transferUnfinished = false;

                                        // log info
                                        AppLogManagement.logInfo(myApp, "ReceiveFilesIntentService", "handleActionReceiveFiles", "fileError when writing.");
                                    }
                                }

	                            // Make just-received files visible immediately
	                            MediaScannerConnection.scanFile(this,
			                            receivedFiles.toArray(new String[0]), null,
			                            new MediaScannerConnection.OnScanCompletedListener() {
				                            @Override
				                            public void onScanCompleted(String path, Uri uri) {
				                            }
			                            });

                                if (AppDataManagement.debugMode) {
                                    // log info
                                    AppLogManagement.getAllLogInfo(myApp);
                                }

                                // The session is over: the socket is released so the outer loop
                                // can bind again, transferState is cleared, and the total bytes
                                // written across all files are logged.
                                closeSocketContext(mContext, responder);

                                DallaBexApp.transferState = false;

                                // log info
                                String debugInfo = "Total data written: " + Long.toString(totalWriteData);
                                AppLogManagement.logInfo(myApp, "ReceiveFilesIntentService", "handleActionReceiveFiles", debugInfo);

                            } else {
                                // Reached when DCIM is missing or not writable; the PC gets the
                                // same WritePermissionError as in the runtime-permission case.
                                responder.sendMore(requestFromPC);
                                responder.send("WritePermissionError");
                                // sleep 2 seconds to ensure PC receive the message
                                Thread.sleep(2000);

                                closeSocketContext(mContext, responder);

                                DallaBexApp.transferState = false;

                                // log info
                                AppLogManagement.logInfo(myApp, "ReceiveFilesIntentService", "handleActionReceiveFiles", "WritePermissionError with picFile or movieFile");
                            }
                        } // else sub else
                    } // else
                } // else main
            } // while
            // Reached when a disconnection is seen at the top of the outer loop.
            s_running = false;
            return;
        } catch (Exception e) {
            // Any exception, such as an interrupted sleep or a bad size string, ends the service
            // after logging; both flags are cleared so a later start can run.
            AppLogManagement.logInfo(myApp, "ReceiveFilesIntentService", "handleActionReceiveFiles", e.getMessage());
            DallaBexApp.transferState = false;

            s_running = false;
        }
    } // handleActionReceiveFiles
}
