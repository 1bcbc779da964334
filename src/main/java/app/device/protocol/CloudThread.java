/*
 * Runs one scheduler thread that drives six sub state machines (key generation, MQTT login, host
 * login, data-stream start, query connection and query) whose slots are registered in the shared
 * TaskManager. Callers queue states through addTasks and start everything with startAll. run then
 * moves due scheduled items into the message list, takes the head message and runs the matching
 * machine until it reaches a final state. Each machine sets some of its own next states, but it
 * waits in other states until code outside this class moves current on. This thread, the two
 * workers and the slot objects therefore share the socket, the PacketCodec session and the
 * handler, and results reach listeners only through sendMessage.
 */
package app.device.protocol;

import app.codec.PacketCodec;
import app.mqtt.MqttManager;
import app.mqtt.SslSocketUtil;
import app.query.QueryRequest;
import app.util.HexUtils;
import app.util.LogUtil2;
import app.util.RandomSource;
import app.util.SocketClient;
import app.util.ThreadUtil;

import info.AuthInfo;

import machine.KeyGenContext;
import machine.LoginContext;
import machine.MqttMachine;
import machine.QueryMachine;
import machine.QueryTcpConnectMachine;
import machine.RunDsMachine;
import machine.StateInfo;
import machine.StateSlot;
import machine.TaskManager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;

import com.tp.tpservice.R;
import com.tp.tpservice.common.LoginParams;
import com.tp.tpservice.common.TPAccountInfo;
import com.tp.tpservice.common.TPConfig;
import com.tp.tpservice.common.TPDeviceInfo;
import com.tp.tpservice.common.TPLicenseInfo;
import com.tp.tpservice.common.TPQuery;
import com.tp.tpservice.common.TPSdkContext;
import com.tp.tpservice.common.TPServiceInfo;
import com.tp.tpservice.common.TPStateCode;
import com.tp.tpservice.common.TPTaskProcessCommon;
import com.tp.tpservice.decoder.device.TPDeviceSerialPortListener;
import com.tp.tpservice.machine.state.DSState;
import com.tp.tpservice.machine.state.KeyGenState;
import com.tp.tpservice.machine.state.LoginState;
import com.tp.tpservice.machine.state.MainControlState;
import com.tp.tpservice.machine.state.MqttState;
import com.tp.tpservice.machine.state.QueryState;
import com.tp.tpservice.machine.state.QueryTCPConnectState;
import com.tp.tpservice.machine.state.SubMachineReturn;
import com.tp.tpservice.mqtt.TPQueryListener;
import com.tp.tpservice.service.TPServiceRtcmListener;

import java.io.InputStream;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttPersistenceException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * All fields are public and filled in by the constructor, except the three listeners, which are
 * never assigned in this class. A null listener means the handler drops the messages meant for it.
 */
public class CloudThread extends Thread {
    /**
     * Chosen in the constructor from the user name. The key-gen and MQTT machines and the
     * signed-query path run only when this equals TP_SERVICE_UNIICC, and startAll then also needs
     * deviceListener.
     */
    public int serviceType = 0;
    public LoginParams loginParams = null;
    /**
     * Bound to the main looper, so every listener callback runs on the main thread, never on this
     * thread or the workers.
     */
    public MessageHandler handler = null;
    /**
     * The same socket object is handed to both worker threads. The login and query-connect
     * machines close and reconnect it while those threads hold it.
     */
    public SocketClient socket = null;
    public MqttManager mqttManager = null;
    public TPServiceRtcmListener rtcmListener = null;
    public TPDeviceSerialPortListener deviceListener = null;
    public TPQueryListener queryListener = null;
    /**
     * Built in the constructor around the same socket, session and handler as this thread, but
     * started only in startAll.
     */
    public CloudWorker cloudThread = null;
    public DeviceSessionThread deviceThread = null;
    /**
     * Carries the suffix, the cached payload and the key material under session.manager, which the
     * machines below store and later read back in other states.
     */
    public PacketCodec session = null;
    public Object lock = new Object();

    /**
     * Turns the four what codes posted by sendMessage into listener calls. Code 0 writes a command
     * string to the device, 1 reports stream data or a failure code, 2 delivers a query result and
     * 3 reports query initialisation. Unknown codes are ignored.
     */
    public class MessageHandler extends Handler {

        public MessageHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message p_msg) {
            switch (p_msg.what) {
                case 0: {
                    if (deviceListener != null) {
                        deviceListener.OnWriteDeviceListener((String) p_msg.obj);
                    }
                    break;
                }
                case 1: {
                    // 0 success, other fail
                    byte[] msg = null;
                    // The cast runs only when arg1 is 0, so failure posts can put null in obj
                    // without a ClassCastException.
                    if (p_msg.arg1 == 0) msg = (byte[]) p_msg.obj;

                    if (rtcmListener != null) {
                        rtcmListener.OnUpdateRtcmListener(p_msg.arg1, msg);
                    } else if (queryListener != null) {
                        queryListener.OnQueryReceived(p_msg.arg1, null, null);
                    }
                    break;
                }
                case 2: {
                    if (queryListener != null) {
                        // arg1 holds TPQuery.convertToValue of the query, set in runQuery, and is
                        // turned back into the enum here. obj is the result object for that query
                        // type.
                        queryListener.OnQueryReceived(0, TPQuery.convertToTPQuery(p_msg.arg1), p_msg.obj);
                    }
                    break;
                }
                case 3: {
                    // 0 success, other fail
                    if (queryListener != null) {
                        queryListener.OnQueryInit(p_msg.arg1, (String) p_msg.obj);
                    }

                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    /**
     * Builds every machine slot with the login block time and registers each one in the shared
     * TaskManager under its MainControlState. It then creates the handler, MQTT manager, codec
     * session and socket, and wires both workers to those same objects. Nothing starts here;
     * startAll does that.
     */
    public CloudThread(Context context, LoginParams loginParams) {
        this.loginParams = loginParams;
        KeyGenContext keyGenContext = new KeyGenContext(loginParams.getBlockTime());
        MqttMachine mqttContext = new MqttMachine(loginParams.getBlockTime());
        LoginContext loginContext = new LoginContext(loginParams.getBlockTime());
        RunDsMachine dsMachine = new RunDsMachine(loginParams.getBlockTime());
        QueryTcpConnectMachine tcpConnectMachine = new QueryTcpConnectMachine(loginParams.getBlockTime());
        QueryMachine queryMachine = new QueryMachine(loginParams.getBlockTime());

        // A user name starting with nrp selects the NTRIP login, an HTTP GET with Basic auth. Any
        // other name, including an empty one, selects the private binary login. getUser must not
        // return null, or startsWith throws.
        if (loginParams.getUser().startsWith("nrp")) {
            this.serviceType = TPConfig.ServiceType.TP_SERVICE_NTRIP;
        } else {
            this.serviceType = TPConfig.ServiceType.TP_SERVICE_PRIVATE;
        }

        TaskManager stateDrivenWrapper = TPSdkContext.getInstance().getStateDrivenWrapper();

        stateDrivenWrapper.putStateSlot(MainControlState.STATE_MAIN_CONTROL_KEYGEN, keyGenContext);
        stateDrivenWrapper.putStateSlot(MainControlState.STATE_MAIN_CONTROL_MQTT_LOGIN, mqttContext);
        stateDrivenWrapper.putStateSlot(MainControlState.STATE_MAIN_CONTROL_LOGIN, loginContext);
        stateDrivenWrapper.putStateSlot(MainControlState.STATE_MAIN_CONTROL_RUN_DS, dsMachine);
        stateDrivenWrapper.putStateSlot(MainControlState.STATE_MAIN_CONTROL_QUERY_TCP_CONNECT, tcpConnectMachine);
        stateDrivenWrapper.putStateSlot(MainControlState.STATE_MAIN_CONTROL_QUERY, queryMachine);

        // The handler must exist before MqttManager and the two workers are built, because all
        // three keep this same instance.
        handler = new MessageHandler(Looper.getMainLooper());
        mqttManager = MqttManager.getInstance(context, loginParams, this.serviceType);
        mqttManager.setHandler(handler);

        session = new PacketCodec(loginParams);
        socket = new SocketClient(loginParams.getBlockTime());

        cloudThread = new CloudWorker(socket, session, handler, serviceType);
        cloudThread.setName("CloudThread");

        deviceThread = new DeviceSessionThread(socket, session, handler, serviceType);
        deviceThread.setName("DeviceThread");
    }

    @Override
    public void run() {
        // Each pass moves due scheduled items and then runs at most one queued state until its
        // machine finishes. A machine that is waiting on the device therefore holds up every later
        // message.
        while (!this.isInterrupted() && TPConfig.isTaskRunning) {
            TaskManager taskManager = TPSdkContext.getInstance().getStateDrivenWrapper();
            // The TaskManager may not exist yet, so the thread sleeps briefly and looks again
            // instead of failing.
            if (taskManager == null) {
                ThreadUtil.sleep(3);
                continue;
            }
            // Scheduled items are moved only under the manager's lock. An item is due once now
            // minus createdTime reaches delayMillis: an item created at 1000 with a delay of 2000
            // moves at tick 3000 or later. Its level is copied onto the target slot, under that
            // slot's monitor, before its message is added.
            synchronized (taskManager.lock) {
                if (taskManager.scheduledItems.size() != 0) {
                    long nowTick = System.currentTimeMillis();
                    Iterator<TaskManager.TaskEntry> iterator = taskManager.scheduledItems.iterator();
                    while (iterator.hasNext()) {
                        TaskManager.TaskEntry item = iterator.next();
                        if (nowTick - item.createdTime >= item.delayMillis) {
                            StateSlot stateSlot = taskManager.stateSlots.get(item.message.state);
                            synchronized (stateSlot) {
                                stateSlot.level = item.level;
                            }
                            taskManager.addMessage(item.message);
                            // Removing through the iterator allows deletion while walking the list
                            // without a ConcurrentModificationException.
                            iterator.remove();
                        }
                    }
                }
            }

            // The head is only peeked and stays in the list while its machine runs.
            // checkStateReady therefore still sees that state as queued, and addTasks does not add
            // it a second time.
            StateInfo stateInfo = !taskManager.messages.isEmpty() ? taskManager.messages.get(0) : null;
            if (stateInfo == null) {
                ThreadUtil.sleep(100);
                continue;
            }
            // ret stays null for the query case and for unknown states, so neither of them can
            // trigger the clear below.
            SubMachineReturn ret = null;
            switch (stateInfo.state) {
                case STATE_MAIN_CONTROL_KEYGEN: {
                    ret = runTPSpiderKeyGen(stateInfo.state);
                    break;
                }
                case STATE_MAIN_CONTROL_MQTT_LOGIN: {
                    ret = runMqtt(stateInfo.state);
                    break;
                }
                case STATE_MAIN_CONTROL_LOGIN: {
                    ret = runLoginMachine(stateInfo.state, this.serviceType);
                    break;
                }
                case STATE_MAIN_CONTROL_RUN_DS: {
                    ret = startDsMachine(stateInfo.state);
                    break;
                }
                case STATE_MAIN_CONTROL_QUERY_TCP_CONNECT: {
                    ret = runQueryTcpConnect(stateInfo);
                    break;
                }
                case STATE_MAIN_CONTROL_QUERY: {
                    // a failed query does not reset the task queue
                    runQuery(stateInfo, this.serviceType);
                    break;
                }
                default: {
                    break;
                }
            }

            // An error result clears the TaskManager, so states queued behind a failed one are not
            // run. The isEmpty check below then skips the remove on an emptied list.
            if (ret == SubMachineReturn.SUB_STATE_ERROR) {
                taskManager.clear();
            }

            // The entry is removed as an object rather than by index 0, so an entry put ahead of
            // it in the meantime stays queued.
            if (!taskManager.messages.isEmpty()) {
                taskManager.messages.remove(stateInfo);
            }
            // Each pass ends with a short sleep, so back-to-back messages are started at least
            // that far apart.
            ThreadUtil.sleep(50);
        }
    }

    /**
     * Runs the key-gen machine to a final state. States it sets but does not handle, such as
     * GET_BASE_MSG, are re-read every 10 until current changes. lastUpdateTime stamps each wait;
     * this loop has no timeout of its own.
     */
    private SubMachineReturn runTPSpiderKeyGen(MainControlState state) {
        SubMachineReturn ret = null;
        // The do-while(false) only gives the early checks a break target. Every exit goes through
        // one of the two returns.
        do {
            // Only the UNIICC service type runs key generation. Any other type posts code 6105 via
            // what 1 and fails at once.
            if (serviceType != TPConfig.ServiceType.TP_SERVICE_UNIICC) {
                sendMessage(1, 6105, null);
                ret = SubMachineReturn.SUB_STATE_ERROR;
                break;
            }

            TaskManager taskManager = TPSdkContext.getInstance().getStateDrivenWrapper();
            KeyGenContext keyGenContext = (KeyGenContext) taskManager.stateSlots.get(state);
            if (keyGenContext == null) {
                LogUtil2.log(this, "key-gen start error!");
                ret = SubMachineReturn.SUB_STATE_ERROR;
                break;
            }

            // current is read and written only under the context's monitor, because the
            // waiting states are advanced outside this loop.
            synchronized (keyGenContext) {
                // Starting from NOT_READY on every call means a rerun never resumes from a state
                // left over from an earlier attempt.
                keyGenContext.current = KeyGenState.STATE_KEY_GEN_NOT_READY;
            }
            while (TPConfig.isTaskRunning) {
                KeyGenState keyGenState;
                synchronized (keyGenContext) {
                    keyGenState = (KeyGenState) keyGenContext.current;
                }
                keyGenState.name();
                // Inside the switch, continue re-reads current and goes round again, while break
                // leaves the switch and reaches return ret. Waiting states fall to default and are
                // polled.
                switch (keyGenState) {
                    case STATE_KEY_GEN_NOT_READY: {
                        synchronized (keyGenContext) {
                            keyGenContext.current = KeyGenState.STATE_KEY_GEN_START;
                        }
                        continue;
                    }
                    case STATE_KEY_GEN_START: {
                        // what 0 makes the device listener write this string. The reply is not
                        // handled here: something outside this loop moves current from
                        // GET_BASE_MSG to its SUCCESS or ERROR state.
                        sendMessage(0, 0, "\r\n" + "versiona" + "\r\n");

                        keyGenContext.lastUpdateTime = System.currentTimeMillis();
                        synchronized (keyGenContext) {
                            keyGenContext.current = KeyGenState.STATE_KEY_GEN_GET_BASE_MSG;
                        }
                        continue;
                    }
                    case STATE_KEY_GEN_GET_BASE_MSG_SUCCESS: {
                        sendMessage(0, 0, "\r\n" + "$TPAuth,1.0,10,0,8,ABCDEFGH" + "\r\n");

                        keyGenContext.lastUpdateTime = System.currentTimeMillis();
                        synchronized (keyGenContext) {
                            keyGenContext.current = KeyGenState.STATE_KEY_GEN_VERIFY_SECRET_KEY;
                        }
                        continue;
                    }
                    case STATE_KEY_GEN_VERIFY_SECRET_KEY_ERROR: {
                        sendMessage(1, keyGenContext.errorCode, null);
                        ret = SubMachineReturn.SUB_STATE_ERROR;
                        break;
                    }
                    // HAS_SECRET_KEY is the only finished exit. It is reached either straight
                    // after verification or after the three CONFIG steps below.
                    case STATE_KEY_GEN_HAS_SECRET_KEY: {
                        ret = SubMachineReturn.SUB_STATE_FINISHED;
                        break;
                    }
                    // When the device reports no key, this step asks for one with TPSECKEYB. The
                    // case for GET_CPUBKEY_SUCCESS later reads the device reply as bytes from
                    // extra.
                    case STATE_KEY_GEN_NO_SECRET_KEY: {
                        sendMessage(0, 0, "\r\n" + "TPSECKEYB" + "\r\n");

                        keyGenContext.lastUpdateTime = System.currentTimeMillis();
                        synchronized (keyGenContext) {
                            keyGenContext.current = KeyGenState.STATE_KEY_GEN_GET_CPUBKEY;
                        }
                        continue;
                    }
                    case STATE_KEY_GEN_GET_CPUBKEY_SUCCESS: {
                        // extra holds the bytes from the previous wait. They are kept in
                        // session.manager because the auth packet built two steps later reads them
                        // again.
                        session.manager.cpubKey = (byte[]) keyGenContext.extra;

                        // Eight characters are drawn uniformly from the 36 upper-case letters and
                        // digits, giving 36^8, about 2.8e12, possible strings. The same string is
                        // sent to the device and later copied into the auth packet.
                        int len = 8;
                        String base = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

                        StringBuilder sb = new StringBuilder(len);
                        SecureRandom secureRandom = new SecureRandom();
                        for (int i = 0; i < len; i++) {
                            sb.append(base.charAt(secureRandom.nextInt(base.length())));
                        }
                        String randomStr = sb.toString();

                        session.manager.randomKey = randomStr;
                        sendMessage(0, 0, "\r\n" + "$TPAuth,1.0,10,0,8" + "," + randomStr + "\r\n");

                        keyGenContext.lastUpdateTime = System.currentTimeMillis();
                        synchronized (keyGenContext) {
                            keyGenContext.current = KeyGenState.STATE_KEY_GEN_GET_TIMEMARK_SHA256;
                        }
                        continue;
                    }
                    case STATE_KEY_GEN_GET_TIMEMARK_SHA256_SUCCESS: {
                        // extra now holds the time-mark bytes. The packet is assembled in a buffer
                        // of ARRAY_MAX_BUF bytes and passed to CONNECT_CLOUD through extra. Only
                        // when session.suffix is set are the header and fields filled in.
                        session.manager.timeMark = (byte[]) keyGenContext.extra;

                        byte[] tempBuf = new byte[TPConfig.TPSize.ARRAY_MAX_BUF];

                        if (session.suffix != null) {
                            // header: start flag, message type, payload length (bits 32..47), field lengths
                            int current = 0;
                            // Bytes 1 and 3 are never written and stay zero from the new array.
                            HexUtils.writeBits(tempBuf, current, 8, 126);
                            HexUtils.writeBits(tempBuf, current + 16, 8, TPConfig.MsgType.MSGTYPE_AUTH_REQUEST);
                            current += 48;

                            // Each length field takes one byte followed by a zero byte, because 8
                            // bits are written but current moves by 16. Only the serial number,
                            // public key and effuse id get length fields; the random key is always
                            // eight characters.
                            int temp = TPSdkContext.getInstance().getDeviceInfo().serialNumber.length();
                            HexUtils.writeBits(tempBuf, current, 8, temp);
                            current += 16;

                            temp = session.manager.cpubKey.length;
                            HexUtils.writeBits(tempBuf, current, 8, temp);
                            current += 16;

                            temp = TPSdkContext.getInstance().getDeviceInfo().effuseId.length();
                            HexUtils.writeBits(tempBuf, current, 8, temp);
                            current += 16;

                            // Field data follows in this order: serial number, random key, device
                            // public key, effuse id and time mark, one byte per character or array
                            // byte.
                            String info = TPSdkContext.getInstance().getDeviceInfo().serialNumber;
                            for (int i = 0; i < info.length(); ++i) {
                                HexUtils.writeBits(tempBuf, current, 8, info.charAt(i));
                                current += 8;
                            }

                            info = session.manager.randomKey;
                            for (int i = 0; i < info.length(); ++i) {
                                HexUtils.writeBits(tempBuf, current, 8, info.charAt(i));
                                current += 8;
                            }

                            for (int i = 0; i < session.manager.cpubKey.length; i++) {
                                HexUtils.writeBits(tempBuf, current, 8, (char) session.manager.cpubKey[i]);
                                current += 8;
                            }

                            info = TPSdkContext.getInstance().getDeviceInfo().effuseId;
                            for (int i = 0; i < info.length(); ++i) {
                                HexUtils.writeBits(tempBuf, current, 8, info.charAt(i));
                                current += 8;
                            }

                            for (int i = 0; i < session.manager.timeMark.length; i++) {
                                HexUtils.writeBits(tempBuf, current, 8, (char) session.manager.timeMark[i]);
                                current += 8;
                            }

                            // The length leaves out the 6-byte header and is stored low byte first
                            // at bytes 4 and 5. Example: a 10-character serial, 8-character key,
                            // 64-byte public key, 16-character effuse id and 32-byte time mark
                            // give 6+6+10+8+64+16+32 = 142 bytes, so len is 136, written as 136
                            // then 0.
                            int len = (current / 8 - 6);
                            HexUtils.writeBits(tempBuf, 32, 8, len & 0xff);
                            HexUtils.writeBits(tempBuf, 32 + 8, 8, (len >> 8) & 0xff);
                        }

                        keyGenContext.extra = tempBuf;
                        synchronized (keyGenContext) {
                            keyGenContext.current = KeyGenState.STATE_KEY_GEN_CONNECT_CLOUD;
                        }
                        continue;
                    }
                    case STATE_KEY_GEN_GET_TIMEMARK_SHA256_ERROR: {
                        sendMessage(1, keyGenContext.errorCode, null);
                        ret = SubMachineReturn.SUB_STATE_ERROR;
                        break;
                    }
                    // A failed connect or write retries this same state after a 500 sleep, and
                    // each retry counts against the slot's limit. A failed write also closes the
                    // socket first. Past the limit, code 6011 goes out via what 1. A successful
                    // write resets the count, so the response wait starts fresh.
                    case STATE_KEY_GEN_CONNECT_CLOUD: {
                        byte[] send_buf = (byte[]) keyGenContext.extra;
                        if (socket.connect("gateway.example", 8803)) {
                            if (socket.write(send_buf, send_buf.length) == 0) {
                                keyGenContext.putCurrentCount(0);
                                keyGenContext.lastUpdateTime = System.currentTimeMillis();
                                synchronized (keyGenContext) {
                                    keyGenContext.current = KeyGenState.STATE_KEY_GEN_CLOUD_RESPONSE;
                                }
                                continue;
                            }
                            if (!keyGenContext.isOverLimit()) {
                                keyGenContext.incrementCount();
                                socket.close();
                                ThreadUtil.sleep(500);
                                continue;
                            }
                        } else {
                            if (!keyGenContext.isOverLimit()) {
                                keyGenContext.incrementCount();
                                ThreadUtil.sleep(500);
                                continue;
                            }
                        }
                        sendMessage(1, 6011, null);
                        ret = SubMachineReturn.SUB_STATE_ERROR;
                        break;
                    }
                    case STATE_KEY_GEN_CLOUD_RESPONSE_ERROR: {
                        sendMessage(1, keyGenContext.errorCode, null);
                        ret = SubMachineReturn.SUB_STATE_ERROR;
                        break;
                    }
                    // The server public key must hold at least 96 characters, or substring throws.
                    // It is sent to the device as two 48-character halves, positions 0..47 and
                    // 48..95, and anything beyond 95 is not sent.
                    case STATE_KEY_GEN_CLOUD_RESPONSE_SUCCESS: {
                        String spubKey = session.manager.sPubKey;
                        String first = spubKey.substring(0, 48);
                        String second = spubKey.substring(48, 96);
                        sendMessage(0, 0, "CONFIG sPUBKEY " + first + " " + second + "\r\n");

                        keyGenContext.lastUpdateTime = System.currentTimeMillis();
                        synchronized (keyGenContext) {
                            keyGenContext.current = KeyGenState.STATE_KEY_GEN_CONFIG_SPUBKEY;
                        }
                        continue;
                    }
                    case STATE_KEY_GEN_CONFIG_SPUBKEY_ERROR: {
                        sendMessage(1, keyGenContext.errorCode, null);
                        ret = SubMachineReturn.SUB_STATE_ERROR;
                        break;
                    }
                    // The three CONFIG steps run in a fixed order: public key, then tpMac, then
                    // encrypted private key. Each step waits for its own SUCCESS before the next
                    // one is sent.
                    case STATE_KEY_GEN_CONFIG_SPUBKEY_SUCCESS: {
                        StringBuilder sb = new StringBuilder();
                        String tpMac = session.manager.tpMac;
                        sb.setLength(0);
                        sendMessage(0, 0, sb.append("\r\nCONFIG TPMAC ").append(tpMac).append("\r\n").toString());

                        keyGenContext.lastUpdateTime = System.currentTimeMillis();
                        synchronized (keyGenContext) {
                            keyGenContext.current = KeyGenState.STATE_KEY_GEN_CONFIG_TPMAC;
                        }
                        continue;
                    }
                    case STATE_KEY_GEN_CONFIG_TPMAC_ERROR: {
                        sendMessage(1, keyGenContext.errorCode, null);
                        ret = SubMachineReturn.SUB_STATE_ERROR;
                        break;
                    }
                    case STATE_KEY_GEN_CONFIG_TPMAC_SUCCESS: {
                        StringBuilder sb = new StringBuilder();
                        String encKey = session.manager.encPrivateKey;
                        sb.setLength(0);
                        sendMessage(0, 0, sb.append("\r\nCONFIG ENCPRIVATEKEY ").append(encKey).append("\r\n").toString());

                        keyGenContext.lastUpdateTime = System.currentTimeMillis();
                        synchronized (keyGenContext) {
                            keyGenContext.current = KeyGenState.STATE_KEY_GEN_CONFIG_ENCPRIKEY;
                        }
                        continue;
                    }
                    case STATE_KEY_GEN_CONFIG_ENCPRIKEY_ERROR: {
                        sendMessage(1, keyGenContext.errorCode, null);
                        ret = SubMachineReturn.SUB_STATE_ERROR;
                        break;
                    }
                    // After the last CONFIG step the key counts as present, and the next pass
                    // finishes through HAS_SECRET_KEY.
                    case STATE_KEY_GEN_CONFIG_ENCPRIKEY_SUCCESS: {
                        synchronized (keyGenContext) {
                            keyGenContext.current = KeyGenState.STATE_KEY_GEN_HAS_SECRET_KEY;
                        }
                        continue;
                    }
                    case STATE_KEY_GEN_GET_BASE_MSG_ERROR: {
                        sendMessage(1, keyGenContext.errorCode, null);
                        ret = SubMachineReturn.SUB_STATE_ERROR;
                        break;
                    }
                    case STATE_KEY_GEN_GET_CPUBKEY_ERROR: {
                        sendMessage(1, keyGenContext.errorCode, null);
                        ret = SubMachineReturn.SUB_STATE_ERROR;
                        break;
                    }
                    default: {
                        ThreadUtil.sleep(10);
                        continue;
                    }
                }
                return ret;
            }
            // Reached only when TPConfig.isTaskRunning turns false during a run. The stop is
            // reported as an error, so run clears the TaskManager.
            ret = SubMachineReturn.SUB_STATE_ERROR;
        } while (false);
        return ret;
    }

    /**
     * Fetches MQTT credentials from the device, then connects the shared MqttManager client and
     * subscribes it to its topics. It uses the same loop shape and UNIICC check as key generation.
     * It finishes only when both the broker connect and the subscribe return 0, and either outcome
     * is also posted via what 3.
     */
    private SubMachineReturn runMqtt(MainControlState state) {
        SubMachineReturn ret = null;
        do {
            if (serviceType != TPConfig.ServiceType.TP_SERVICE_UNIICC) {
                sendMessage(1, 6105, null);
                ret = SubMachineReturn.SUB_STATE_ERROR;
                break;
            }

            TaskManager taskManager = TPSdkContext.getInstance().getStateDrivenWrapper();
            MqttMachine machine = (MqttMachine) taskManager.stateSlots.get(state);
            if (machine == null) {
                LogUtil2.log(this, "mqtt start error!");
                ret = SubMachineReturn.SUB_STATE_ERROR;
                break;
            }

            synchronized (machine) {
                machine.current = MqttState.STATE_MQTT_NOT_READY;
            }
            while (TPConfig.isTaskRunning) {
                MqttState mqttState;
                synchronized (machine) {
                    mqttState = (MqttState) machine.current;
                }
                mqttState.name();
                switch (mqttState) {
                    case STATE_MQTT_NOT_READY: {
                        synchronized (machine) {
                            machine.current = MqttState.STATE_MQTT_START;
                        }
                        continue;
                    }
                    case STATE_MQTT_START: {
                        // The device's reply is read as a String from extra once current reaches
                        // GET_LOGIN_PASSWORD_SUCCESS.
                        sendMessage(0, 0, "\r\n" + ("$TPAuth,1.0,10,0,7,project") + "\r\n");

                        machine.lastUpdateTime = System.currentTimeMillis();
                        synchronized (machine) {
                            machine.current = MqttState.STATE_MQTT_GET_LOGIN_PASSWORD;
                        }
                        continue;
                    }
                    case STATE_MQTT_GET_LOGIN_PASSWORD_SUCCESS: {
                        // Only the first 64 characters of the reply count. Of those, the first 12
                        // and the last 12 (positions 52..63) are joined into a 24-character
                        // password. A reply shorter than 64 characters makes substring throw.
                        String mqtt = (String) machine.extra;
                        mqtt = mqtt.substring(0, 64);
                        mqtt = mqtt.substring(0, 12) + mqtt.substring(mqtt.length() - 12, mqtt.length());
                        machine.extra = mqtt;
                        synchronized (machine) {
                            machine.current = MqttState.STATE_MQTT_GET_START_LOGIN;
                        }
                        continue;
                    }
                    case STATE_MQTT_GET_LOGIN_PASSWORD_ERROR: {
                        // This failure goes out as code 6012 via what 1, not via what 3 like the
                        // connect result below.
                        sendMessage(1, 6012, null);
                        ret = SubMachineReturn.SUB_STATE_ERROR;
                        break;
                    }
                    case STATE_MQTT_GET_START_LOGIN: {
                        // The device serial number is both the broker user name and part of each
                        // topic, edge2/down/<serial>/<message type>.
                        String user = TPSdkContext.getInstance().getDeviceInfo().serialNumber;
                        String password = (String) machine.extra;

                        int error = 0;
                        if (connect_broker(user, password) == 0) {
                            error = connect_custom_broker(
                                    "edge2/down/" + user + "/" + TPConfig.MsgType.MSGTYPE_MQTT_LICENSE_RESPONSE,
                                    "edge2/down/" + user + "/" + TPConfig.MsgType.MSGTYPE_MQTT_ACCOUNT_RESPONSE,
                                    "edge2/down/" + user + "/" + TPConfig.MsgType.MSGTYPE_MQTT_SERVICE_RESPONSE);
                        } else {
                            error = 6507;
                        }
                        // After either outcome, current is no longer NOT_READY. isStateStarted
                        // then reports MQTT as started, and addTasks does not queue it again until
                        // the slot is reset.
                        if (error == 0) {
                            sendMessage(3, 0, "query init success!");
                            synchronized (machine) {
                                machine.current = MqttState.STATE_MQTT_GET_START_LOGIN_SUCCESS;
                            }
                            ret = SubMachineReturn.SUB_STATE_FINISHED;
                        } else {
                            sendMessage(3, error, "query init error!");
                            ret = SubMachineReturn.SUB_STATE_ERROR;
                        }
                        break;
                    }
                    default: {
                        ThreadUtil.sleep(10);
                        continue;
                    }
                }
                return ret;
            }
            ret = SubMachineReturn.SUB_STATE_ERROR;
        } while (false);
        return ret;
    }

    /**
     * Sets up and connects the shared Paho client. It returns 0 when the client is connected
     * within the block time, and 6507 on any failure, including a CA resource that can't be loaded
     * and any exception.
     */
    private int connect_broker(String user, String password) {
        MqttManager manager = mqttManager;
        try {
            // For UNIICC logins a new client id, made of the serial number, a dash and a random
            // UUID, is stored on the manager on each call. A client is created only when none
            // exists yet, and it uses in-memory persistence.
            if (manager.loginType == TPConfig.ServiceType.TP_SERVICE_UNIICC
                    && TextUtils.isEmpty(manager.clientId = TPSdkContext.getInstance().getDeviceInfo().serialNumber
                    + "-" + UUID.randomUUID().toString())) {
                return 6507;
            }
            if (manager.client == null) {
                manager.client = new MqttClient("ssl://gateway.example:8802", manager.clientId,
                        new MemoryPersistence());
            }
            (manager.connectOptions = new MqttConnectOptions()).setCleanSession(true);
            // With clean session set, subscriptions do not carry over between connects, so
            // connect_custom_broker has to subscribe again after each login. The timeout and
            // keep-alive values are in seconds, as Paho defines them.
            manager.connectOptions.setUserName(user);
            manager.connectOptions.setPassword(password.toCharArray());
            manager.connectOptions.setConnectionTimeout(60);
            manager.connectOptions.setKeepAliveInterval(45);
            manager.connectOptions.setAutomaticReconnect(true);
            try {
                // The certificate for the TLS socket factory comes from the raw ca resource. If it
                // cannot be read or turned into a factory, the method returns 6507 before
                // connecting.
                InputStream stream = manager.context.getResources().openRawResource(R.raw.ca);
                manager.connectOptions.setSocketFactory(SslSocketUtil.getSocketFactory(stream));
            } catch (Exception e) {
                e.printStackTrace();
                LogUtil2.log(manager, e.getMessage());
                return 6507;
            }
            // The callback is set before connect, so messages that arrive right after the connect
            // already reach MqttCallback2.
            manager.client.setCallback(manager.new MqttCallback2());
            // waitTime lives on the manager and is reset before each wait. With a block time of 10
            // the loop polls at most 100 times, 100 apart.
            manager.client.connect(manager.connectOptions);
            // wait for the connection, at most the configured block time
            manager.waitTime = 0;
            while (!manager.client.isConnected()
                    && manager.waitTime < manager.loginParams.getBlockTime() * 1000) {
                ThreadUtil.sleep(100);
                manager.waitTime += 100;
            }
            if (!manager.client.isConnected()) {
                return 6507;
            }
            // Both checks are needed. The loop can stop at the limit with the client still down,
            // and a client that comes up just as waitTime reaches the limit is still treated as a
            // failure.
            if (manager.waitTime >= manager.loginParams.getBlockTime() * 1000) {
                return 6507;
            }
        } catch (Exception e) {
            LogUtil2.log(manager, e.getMessage());
            e.printStackTrace();
            return 6507;
        }
        return 0;
    }

    /**
     * Subscribes to all three response topics in one call, each at QoS 0, and returns 6507 on any
     * exception. With no client at all it returns 0 without subscribing.
     */
    private int connect_custom_broker(String licenseTopic, String accountTopic, String serviceTopic) {
        String[] topics = {licenseTopic, accountTopic, serviceTopic};
        int[] qos = {0, 0, 0};
        MqttClient client = mqttManager.client;
        if (client != null) {
            try {
                client.subscribe(topics, qos);
            } catch (Exception e) {
                e.printStackTrace();
                return 6507;
            }
        }
        return 0;
    }

    /**
     * Returns 1 only when the state is neither in the message list nor started according to
     * isStateStarted, and 0 otherwise; 100 and 101 are internal steps. A state with no slot counts
     * as not started, because isStateStarted returns false for null.
     */
    public final int checkStateReady(MainControlState state, TaskManager wrapper) {
        int ret = 0;

        // The message list is scanned under wrapper.lock, the same lock run holds while moving
        // scheduled items. The slot check afterwards runs outside that lock.
        synchronized (wrapper.lock) {
            boolean isQueued = false;
            for (StateInfo info : wrapper.messages) {
                if (info.state == state) {
                    isQueued = true;
                    break;
                }
            }

            if (!isQueued) {
                ret = 100;
            }
        }

        if (ret == 100) {
            // state not queued in messages
            if (!isStateStarted(wrapper.stateSlots.get(state))) {
                ret = 101;
            }
        }


        if (ret == 101) {
            // state machine not start
            return 1;
        }

        return 0;
    }

    /**
     * Logs in to the configured host, over NTRIP or through the private binary exchange, chosen by
     * serviceType once the GGA wait has passed. Connect failures, and failed writes of the private
     * packets, go back to START after a 1000 sleep and count against the slot's limit. Past the
     * limit, TP_CONNECT_ERROR goes out via what 1. The only finished exit is LOGIN_SUCCESS.
     */
    public final SubMachineReturn runLoginMachine(MainControlState state, int serviceType) {
        SubMachineReturn ret = null;

        TaskManager taskManager = TPSdkContext.getInstance().getStateDrivenWrapper();
        LoginContext loginContext = (LoginContext) taskManager.stateSlots.get(state);
        if (loginContext == null) {
            LogUtil2.log(this, "mqtt start error!");
            ret = SubMachineReturn.SUB_STATE_ERROR;
            return ret;
        }

        synchronized (loginContext) {
            loginContext.current = LoginState.STATE_LOGIN_NOT_READY;
        }
        while (TPConfig.isTaskRunning) {
            LoginState curState;
            synchronized (loginContext) {
                curState = (LoginState) loginContext.current;
            }
            switch (curState) {
                case STATE_LOGIN_NOT_READY: {
                    synchronized (loginContext) {
                        loginContext.current = LoginState.STATE_LOGIN_START;
                    }
                    continue;
                }
                case STATE_LOGIN_START: {
                    // Each attempt starts by closing the socket, so a retry reconnects from
                    // scratch. The slot then waits in WAIT_VALID_GGA until code outside this
                    // method sets GGA_ALREADY_VALID.
                    socket.close();
                    synchronized (loginContext) {
                        loginContext.current = LoginState.STATE_LOGIN_WAIT_VALID_GGA;
                    }
                    continue;
                }
                case STATE_LOGIN_GGA_ALREADY_VALID: {
                    // The route is picked by the serviceType argument, not the field, though run
                    // passes the field.
                    if (serviceType == TPConfig.ServiceType.TP_SERVICE_NTRIP) {
                        synchronized (loginContext) {
                            loginContext.current = LoginState.STATE_LOGIN_BY_NTRIP;
                        }
                    } else {
                        synchronized (loginContext) {
                            loginContext.current = LoginState.STATE_LOGIN_BY_PRIVATE;
                        }
                    }
                    continue;
                }
                case STATE_LOGIN_BY_NTRIP: {
                    if (!socket.connect(loginParams.getHost(), loginParams.getPort())) {
                        if (!loginContext.isOverLimit()) {
                            loginContext.incrementCount();
                            ThreadUtil.sleep(1000);
                            synchronized (loginContext) {
                                loginContext.current = LoginState.STATE_LOGIN_START;
                            }
                            continue;
                        } else {
                            ret = SubMachineReturn.SUB_STATE_ERROR;
                            sendMessage(1, TPStateCode.TP_CONNECT_ERROR, null);
                        }
                        break;
                    }

                    StringBuilder request = new StringBuilder();
                    // For a mount point M the request starts with GET /M HTTP/1.1, followed by the
                    // User-Agent, Accept and Connection lines. Base64.CRLF makes the encoded
                    // credentials end in CR LF, which closes the Authorization line. The final CR
                    // LF is the blank line that ends the headers.
                    request.append("GET /" + loginParams.getMountPoint() + " HTTP/1.1\r\n");
                    request.append("User-Agent: NTRIP 1.0-2.0/Ntrip 1.51\r\nAccept: */*\r\nConnection: close\r\n");
                    if (loginParams.getUser().length() > 0) {
                        String tmpAuth = loginParams.getUser() + ":" + loginParams.getPwd();
                        request.append("Authorization: Basic ");
                        request.append(Base64.encodeToString(tmpAuth.getBytes(), Base64.CRLF));
                    }

                    request.append("\r\n");
                    byte[] sendBuf = request.toString().getBytes();
                    socket.write(sendBuf, sendBuf.length);

                    loginContext.putCurrentCount(0);
                    loginContext.lastUpdateTime = System.currentTimeMillis();
                    synchronized (loginContext) {
                        loginContext.current = LoginState.STATE_LOGIN_BY_NTRIP_RESPONSE;
                    }
                    continue;
                }
                case STATE_LOGIN_BY_PRIVATE: {
                    // After connecting, the slot waits in FOR_SALT. The CONSTRUCT_PARAMS case
                    // below expects the received bytes in extra.
                    if (!socket.connect(loginParams.getHost(), loginParams.getPort())) {
                        if (!loginContext.isOverLimit()) {
                            loginContext.incrementCount();
                            ThreadUtil.sleep(1000);
                            synchronized (loginContext) {
                                loginContext.current = LoginState.STATE_LOGIN_START;
                            }
                            continue;
                        } else {
                            ret = SubMachineReturn.SUB_STATE_ERROR;
                            sendMessage(1, TPStateCode.TP_CONNECT_ERROR, null);
                        }
                        break;
                    }
                    loginContext.putCurrentCount(0);
                    loginContext.lastUpdateTime = System.currentTimeMillis();
                    synchronized (loginContext) {
                        loginContext.current = LoginState.STATE_LOGIN_BY_PRIVATE_FOR_SALT;
                    }
                    continue;
                }
                case STATE_LOGIN_BY_NTRIP_SUCCESS: {
                    synchronized (loginContext) {
                        loginContext.current = LoginState.STATE_LOGIN_SUCCESS;
                    }
                    continue;
                }
                case STATE_LOGIN_BY_PRIVATE_FOR_SHA256_RESPONSE_SUCCESS: {
                    // The reply must be exactly 160 characters; any other length posts
                    // TP_SDK_KEY_MISCONFIG_ERROR. Its first 64 hex characters become the 32-byte
                    // session.cachedPayload.
                    String msg = (String) loginContext.extra;

                    if (msg.length() != 160) {
                        sendMessage(1, TPStateCode.TP_SDK_KEY_MISCONFIG_ERROR, null);
                        ret = SubMachineReturn.SUB_STATE_ERROR;
                        break;
                    }

                    session.cachedPayload = HexUtils.fromHex(msg.substring(0, 64));
                    HexUtils.fromHex(msg.substring(64, 160));

                    String user = TPSdkContext.getInstance().getDeviceInfo().serialNumber;
                    session.loginParams.setUser(user);
                    session.loginParams.setDeviceID("");

                    synchronized (loginContext) {
                        loginContext.current = LoginState.STATE_LOGIN_BY_PRIVATE_FOR_START_CONNECT;
                    }
                    continue;
                }
                case STATE_LOGIN_BY_PRIVATE_FOR_CONSTRUCT_PARAMS: {
                    // The bytes are decoded with the platform default charset into session.suffix.
                    // The packet builders in this class produce no packet while it is null.
                    String suffix = new String((byte[]) loginContext.extra);
                    session.suffix = suffix;

                    // Only UNIICC sends the suffix to the device and waits for the SHA256
                    // response. Other service types go straight to building the login packet.
                    if (serviceType == TPConfig.ServiceType.TP_SERVICE_UNIICC) {
                        StringBuilder request = new StringBuilder();
                        request.append("\r\n" + "$TPAuth,1.0,10,0" + "," + suffix.length() + "," + suffix + "\r\n");
                        sendMessage(0, 0, request.toString());

                        loginContext.lastUpdateTime = System.currentTimeMillis();
                        synchronized (loginContext) {
                            loginContext.current = LoginState.STATE_LOGIN_BY_PRIVATE_FOR_SHA256_RESPONSE;
                        }
                    } else {
                        synchronized (loginContext) {
                            loginContext.current = LoginState.STATE_LOGIN_BY_PRIVATE_FOR_START_CONNECT;
                        }
                    }
                    continue;
                }
                case STATE_LOGIN_BY_PRIVATE_FOR_START_CONNECT: {
                    byte[] sendBuf = new byte[TPConfig.TPSize.ARRAY_MAX_BUF];
                    // encodeLogin fills sendBuf and returns the packet length. Zero or less means
                    // there is no packet, and the login ends with an error instead of retrying.
                    int len = session.encodeLogin(sendBuf);
                    if (len <= 0) {
                        sendMessage(1, TPStateCode.TP_CONSTRUCT_AUTH_ERROR, null);
                    } else {
                        if (socket.write(sendBuf, len) == 0) {
                            loginContext.putCurrentCount(0);
                            loginContext.lastUpdateTime = System.currentTimeMillis();
                            synchronized (loginContext) {
                                loginContext.current = LoginState.STATE_LOGIN_BY_PRIVATE_FOR_START_CONNECT_RESPONSE;
                            }
                            continue;
                        }

                        // A failed write goes back to START, so the socket is closed and the whole
                        // sequence repeats, including the wait for a valid GGA.
                        if (!loginContext.isOverLimit()) {
                            ThreadUtil.sleep(1000);
                            loginContext.incrementCount();
                            synchronized (loginContext) {
                                loginContext.current = LoginState.STATE_LOGIN_START;
                            }
                            continue;
                        }
                    }

                    ret = SubMachineReturn.SUB_STATE_ERROR;
                    sendMessage(1, TPStateCode.TP_CONNECT_ERROR, null);
                    break;
                }
                // Builds a fixed 40-byte activation packet. Byte 0 is 126, byte 2 the message
                // type, bytes 6 and 7 the coordinate and frequency, followed by the mount point
                // padded with zeros to 32 bytes. The length field is 40 - 6 = 34, low byte first.
                // For example, mount point RTCM3 fills bytes 8..12 and bytes 13..39 are zero.
                case STATE_LOGIN_BY_PRIVATE_FOR_START_ACTIVE: {
                    int len;
                    byte[] buf = new byte[TPConfig.TPSize.ARRAY_MAX_BUF];

                    if (session.suffix != null) {
                        HexUtils.writeBits(buf, 0, 8, 126);
                        HexUtils.writeBits(buf, 16, 8, TPConfig.MsgType.MSGTYPE_ACTIVE_NRTK);
                        HexUtils.writeBits(buf, 48, 8, session.loginParams.getCoordinate());
                        HexUtils.writeBits(buf, 56, 8, session.loginParams.getFreq());
                        int mountPointLen = session.loginParams.getMountPoint().length();
                        // A name of at most 31 characters keeps at least one zero byte after it. A
                        // longer name, or a null suffix, gives len -1 and takes the
                        // construct-error path.
                        if (mountPointLen <= 31) {
                            int current = 64;
                            for (int i = 0; i < mountPointLen; i++) {
                                HexUtils.writeBits(buf, current, 8, session.loginParams.getMountPoint().charAt(i));
                                current += 8;
                            }
                            // the mount point field is padded with zeros to 32 bytes
                            for (int i = 0; i < 32 - mountPointLen; i++) {
                                HexUtils.writeBits(buf, current, 8, 0);
                                current += 8;
                            }
                            len = current / 8;
                            int payloadLen = len - 6;
                            HexUtils.writeBits(buf, 32, 8, payloadLen & 0xff);
                            HexUtils.writeBits(buf, 40, 8, (payloadLen >> 8) & 0xff);
                        } else {
                            LogUtil2.log(session, "The mount point length is too long");
                            len = -1;
                        }
                    } else {
                        len = -1;
                    }

                    if (len <= 0) {
                        sendMessage(1, TPStateCode.TP_CONSTRUCT_AUTH_ERROR, null);
                    } else {
                        if (socket.write(buf, len) == 0) {
                            loginContext.putCurrentCount(0);
                            loginContext.lastUpdateTime = System.currentTimeMillis();
                            synchronized (loginContext) {
                                loginContext.current = LoginState.STATE_LOGIN_BY_PRIVATE_FOR_START_ACTIVE_RESPONSE;
                            }
                            continue;
                        }

                        if (!loginContext.isOverLimit()) {
                            ThreadUtil.sleep(1000);
                            loginContext.incrementCount();
                            synchronized (loginContext) {
                                loginContext.current = LoginState.STATE_LOGIN_START;
                            }
                            continue;
                        }
                    }

                    ret = SubMachineReturn.SUB_STATE_ERROR;
                    sendMessage(1, TPStateCode.TP_CONNECT_ERROR, null);
                    break;
                }
                case STATE_LOGIN_SUCCESS: {
                    ret = SubMachineReturn.SUB_STATE_FINISHED;
                    break;
                }
                // The posted code is the slot's errorCode, which this method never sets.
                case STATE_LOGIN_ERROR: {
                    sendMessage(1, loginContext.errorCode, null);
                    ret = SubMachineReturn.SUB_STATE_ERROR;
                    break;
                }
                default: {
                    ThreadUtil.sleep(10);
                    continue;
                }
            }
            return ret;
        }
        ret = SubMachineReturn.SUB_STATE_ERROR;
        return ret;
    }

    /**
     * Runs no loop. It only moves the DS slot to STATE_DS_START and reports finished at once,
     * after which isStateStarted counts the DS slot as started.
     */
    public final SubMachineReturn startDsMachine(MainControlState state) {
        TaskManager taskManager = TPSdkContext.getInstance().getStateDrivenWrapper();
        RunDsMachine machine = (RunDsMachine) taskManager.stateSlots.get(state);
        if (machine == null) {
            LogUtil2.log(this, "DS start error!");
            return SubMachineReturn.SUB_STATE_ERROR;
        }
        synchronized (machine) {
            machine.current = DSState.STATE_DS_START;
        }

        return SubMachineReturn.SUB_STATE_FINISHED;
    }

    /**
     * Opens a fresh connection for a query and authenticates it through the salt exchange,
     * reporting every outcome via what 3 rather than what 1. It finishes at SUCCESS, which is set
     * outside this method after the FOR_RESULT wait.
     */
    public final SubMachineReturn runQueryTcpConnect(StateInfo stateInfo) {
        SubMachineReturn ret = null;
        MainControlState state = stateInfo.state;
        TaskManager taskManager = TPSdkContext.getInstance().getStateDrivenWrapper();
        QueryTcpConnectMachine machine = (QueryTcpConnectMachine) taskManager.getStateSlot(state);
        if (machine == null) {
            LogUtil2.log(this, "query connect start error!");
            ret = SubMachineReturn.SUB_STATE_ERROR;
            return ret;
        }
        synchronized (machine) {
            machine.current = QueryTCPConnectState.STATE_QUERY_TCP_CONNECT_NOT_READY;
        }
        while (TPConfig.isTaskRunning) {
            QueryTCPConnectState curState;
            synchronized (machine) {
                curState = (QueryTCPConnectState) machine.current;
            }
            switch (curState) {
                case STATE_QUERY_TCP_CONNECT_NOT_READY: {
                    synchronized (machine) {
                        machine.current = QueryTCPConnectState.STATE_QUERY_TCP_CONNECT_START;
                    }
                    continue;
                }
                case STATE_QUERY_TCP_CONNECT_START: {
                    QueryRequest request = (QueryRequest) stateInfo.value;
                    socket.close();
                    // A failed connect retries from START after 1000 until the slot's limit, like
                    // the login, then reports 6002.
                    if (socket.connect(loginParams.getHost(), loginParams.getPort())) {
                        machine.putCurrentCount(0);
                        machine.lastUpdateTime = System.currentTimeMillis();
                        synchronized (machine) {
                            machine.current = QueryTCPConnectState.STATE_QUERY_TCP_CONNECT_FOR_SALT_RESPONSE;
                        }
                    } else if (!machine.isOverLimit()) {
                        machine.incrementCount();
                        ThreadUtil.sleep(1000);
                    } else {
                        machine.errorCode = TPStateCode.TP_CONNECT_ERROR;
                        synchronized (machine) {
                            machine.current = QueryTCPConnectState.STATE_QUERY_TCP_CONNECT_ERROR;
                        }
                    }
                    continue;
                }
                case STATE_QUERY_TCP_CONNECT_FOR_SALT_SUCCESS: {
                    String suffix = new String((byte[]) machine.extra);
                    // cachedPayload is cleared before encodeLogin, so a value stored by an earlier
                    // login is not present when this packet is built.
                    session.suffix = suffix;
                    session.cachedPayload = null;

                    byte[] sendBuf = new byte[TPConfig.TPSize.ARRAY_MAX_BUF];
                    int len = session.encodeLogin(sendBuf);
                    if (len <= 0) {
                        sendMessage(3, TPStateCode.TP_CONSTRUCT_AUTH_ERROR, "");
                        ret = SubMachineReturn.SUB_STATE_ERROR;
                        break;
                    }
                    // Unlike the login, a failed write here is not retried; it reports
                    // TP_CONSTRUCT_AUTH_ERROR and ends.
                    if (socket.write(sendBuf, len) == 0) {
                        synchronized (machine) {
                            machine.current = QueryTCPConnectState.STATE_QUERY_TCP_CONNECT_FOR_RESULT;
                        }
                        continue;
                    }
                    sendMessage(3, TPStateCode.TP_CONSTRUCT_AUTH_ERROR, "");
                    ret = SubMachineReturn.SUB_STATE_ERROR;
                    break;
                }
                case STATE_QUERY_TCP_CONNECT_ERROR: {
                    sendMessage(3, machine.errorCode, "query error!");
                    ret = SubMachineReturn.SUB_STATE_ERROR;
                    break;
                }
                case STATE_QUERY_TCP_CONNECT_SUCCESS: {
                    sendMessage(3, 0, "init success!");
                    ret = SubMachineReturn.SUB_STATE_FINISHED;
                    break;
                }
                default: {
                    ThreadUtil.sleep(10);
                    continue;
                }
            }
            return ret;
        }
        ret = SubMachineReturn.SUB_STATE_ERROR;
        return ret;
    }

    /**
     * Serves one queued query. On UNIICC, device info is answered locally, while other queries are
     * packed, sent to the device for signing and published over MQTT once SIGN_SUCCESS arrives.
     * Other service types send a 6-byte query over the socket and wait for the TCP response. Each
     * final state puts the slot back to NOT_READY, so the next query can be queued.
     */
    public final SubMachineReturn runQuery(StateInfo stateInfo, int serviceType) {
        SubMachineReturn ret = null;
        MainControlState state = stateInfo.state;
        TaskManager taskManager = TPSdkContext.getInstance().getStateDrivenWrapper();
        QueryMachine machine = (QueryMachine) taskManager.getStateSlot(state);
        if (machine == null) {
            LogUtil2.log(this, "QUERY start error!");
            ret = SubMachineReturn.SUB_STATE_ERROR;
            return ret;
        }
        synchronized (machine) {
            machine.current = QueryState.STATE_QUERY_NOT_READY;
        }

        while (TPConfig.isTaskRunning) {
            QueryState curState;
            synchronized (machine) {
                curState = (QueryState) machine.current;
            }
            switch (curState) {
                case STATE_QUERY_NOT_READY: {
                    synchronized (machine) {
                        machine.current = QueryState.STATE_QUERY_START;
                    }
                    continue;
                }
                case STATE_QUERY_START: {
                    state = stateInfo.state;
                    machine = (QueryMachine) taskManager.getStateSlot(state);
                    QueryRequest request = (QueryRequest) stateInfo.value;

                    if (serviceType == TPConfig.ServiceType.TP_SERVICE_UNIICC) {
                        String sno = TPSdkContext.getInstance().getDeviceInfo().serialNumber;
                        String pno = TPSdkContext.getInstance().getDeviceInfo().productNumber;
                        TPQuery query = request.query;

                        StringBuilder topicBuilder = new StringBuilder();
                        // The topic is edge2/up/<serial>/<message type>, the counterpart of the
                        // edge2/down topics subscribed in runMqtt.
                        topicBuilder.append("edge2/up/").append(sno).append("/");

                        // Device info needs no round trip: the product and serial numbers come
                        // from the SDK context and go straight to SUCCESS.
                        if (query == TPQuery.GET_DEVICE_INFO) {
                            TPDeviceInfo deviceInfo = new TPDeviceInfo();
                            deviceInfo.setPn(pno);
                            deviceInfo.setSn(sno);
                            machine.extra = deviceInfo;
                            synchronized (machine) {
                                machine.current = QueryState.STATE_QUERY_SUCCESS;
                            }
                            continue;
                        } else if (query == TPQuery.GET_LICENSE_ALG) {
                            topicBuilder.append(TPConfig.MsgType.MSGTYPE_MQTT_LICENSE);
                        } else if (query == TPQuery.GET_ACCOUND_INFO) {
                            topicBuilder.append(TPConfig.MsgType.MSGTYPE_MQTT_ACCOUNT);
                        } else if (query == TPQuery.GET_SERVICES_INFO) {
                            topicBuilder.append(TPConfig.MsgType.MSGTYPE_MQTT_SERVICE);
                        }
                        request.content = topicBuilder.toString();

                        int current = 0;
                        int payloadLen = 0;
                        byte[] tempBuf = new byte[1024];
                        byte[] buf = null;

                        // The packet is 0x7E, then 1, the message type low then high byte, the
                        // length low then high byte, protocol version 1, a zero byte, and then the
                        // JSON {"sn":"<serial>"}. The length is the JSON length plus 2, which is
                        // the total minus 6 as in the other packets. For serial ABC123 the JSON
                        // has 15 characters, the length field is 17 and the packet is 23 bytes.
                        HexUtils.writeBits(tempBuf, current, 8, 0x7e);
                        HexUtils.writeBits(tempBuf, current + 8, 8, 1);
                        String sn = TPSdkContext.getInstance().getDeviceInfo().serialNumber;
                        if (!TextUtils.isEmpty(sn)) {
                            StringBuilder sb = new StringBuilder();
                            sb.append("{\"sn\":").append("\"").append(sn).append("\"").append("}");
                            payloadLen = sb.length();

                            if (query == TPQuery.GET_LICENSE_ALG) {
                                HexUtils.writeBits(tempBuf, current + 16, 8, TPConfig.MsgType.MSGTYPE_MQTT_LICENSE & 0xff);
                                HexUtils.writeBits(tempBuf, current + 24, 8, (TPConfig.MsgType.MSGTYPE_MQTT_LICENSE >> 8) & 0xff);
                            } else if (query == TPQuery.GET_ACCOUND_INFO) {
                                HexUtils.writeBits(tempBuf, current + 16, 8, TPConfig.MsgType.MSGTYPE_MQTT_ACCOUNT & 0xff);
                                HexUtils.writeBits(tempBuf, current + 24, 8, (TPConfig.MsgType.MSGTYPE_MQTT_ACCOUNT >> 8) & 0xff);
                            } else if (query == TPQuery.GET_SERVICES_INFO) {
                                HexUtils.writeBits(tempBuf, current + 16, 8, TPConfig.MsgType.MSGTYPE_MQTT_SERVICE & 0xff);
                                HexUtils.writeBits(tempBuf, current + 24, 8, (TPConfig.MsgType.MSGTYPE_MQTT_SERVICE >> 8) & 0xff);
                            }

                            HexUtils.writeBits(tempBuf, current + 32, 8, (payloadLen + 2) & 0xff);
                            HexUtils.writeBits(tempBuf, current + 40, 8, ((payloadLen + 2) >> 8) & 0xff);
                            // proto ver
                            HexUtils.writeBits(tempBuf, current + 48, 8, 1);
                            current = 8 * 8;

                            for (int i = 0; i < payloadLen; ++i) {
                                HexUtils.writeBits(tempBuf, current, 8, sb.charAt(i));
                                current += 8;
                            }
                            int pktLen = current / 8;
                            buf = new byte[pktLen];
                            System.arraycopy(tempBuf, 0, buf, 0, pktLen);
                        }

                        // Only the first 64 hex digits, 32 bytes, go to the device. The 23-byte
                        // example gives 46 digits and is sent whole. The full packet stays in
                        // request.body for the publish step.
                        String hex = HexUtils.toHex(buf);
                        if (hex.length() > 64) {
                            hex = hex.substring(0, 64);
                        }
                        request.body = buf;
                        sendMessage(0, 0, "\r\n" + "$TPAuth,1.0,10,0," + hex.length() + "," + hex + "\r\n");

                        machine.lastUpdateTime = System.currentTimeMillis();
                        synchronized (machine) {
                            machine.current = QueryState.STATE_QUERY_PARAMS_SIGN;
                        }
                        continue;
                    } else {
                        int len;
                        byte[] sendBuf = new byte[TPConfig.TPSize.ARRAY_MAX_BUF];
                        if (session.suffix == null) {
                            len = -1;
                        } else {
                            HexUtils.writeBits(sendBuf, 0, 8, 126);
                            HexUtils.writeBits(sendBuf, 16, 8, TPConfig.MsgType.MSGTYPE_QUERY);
                            HexUtils.writeBits(sendBuf, 32, 8, 0);
                            HexUtils.writeBits(sendBuf, 40, 8, 0);
                            len = 6;
                        }
                        if (len <= 0) {
                            sendMessage(3, TPStateCode.TP_CONSTRUCT_AUTH_ERROR, "query error!");
                            continue;
                        }
                        if (socket.write(sendBuf, len) == 0) {
                            machine.lastUpdateTime = System.currentTimeMillis();
                            synchronized (machine) {
                                machine.current = QueryState.STATE_QUERY_BY_TCP_RESPONSE;
                            }
                        }
                        continue;
                    }
                }
                case STATE_QUERY_ERROR: {
                    sendMessage(3, machine.errorCode, "query error!");
                    synchronized (machine) {
                        machine.current = QueryState.STATE_QUERY_NOT_READY;
                    }
                    ret = SubMachineReturn.SUB_STATE_ERROR;
                    break;
                }
                case STATE_QUERY_SUCCESS: {
                    QueryRequest request = (QueryRequest) stateInfo.value;
                    // A missing request goes to ERROR with TP_UNKNOWN_ERROR and never reaches the
                    // casts below.
                    if (request == null) {
                        machine.errorCode = TPStateCode.TP_UNKNOWN_ERROR;
                        synchronized (machine) {
                            machine.current = QueryState.STATE_QUERY_ERROR;
                        }
                        continue;
                    }
                    Object object = machine.extra;
                    TPQuery query = request.query;
                    // The query is posted as its int value in arg1 and turned back by the handler.
                    // The object in extra must match the query type, or the cast throws
                    // ClassCastException.
                    int result = TPQuery.convertToValue(query);
                    switch (query) {
                        case GET_DEVICE_INFO:
                            TPDeviceInfo deviceInfo = (TPDeviceInfo) object;
                            sendMessage(2, result, deviceInfo);
                            break;

                        case GET_LICENSE_ALG:
                            TPLicenseInfo licenseInfo = (TPLicenseInfo) object;
                            sendMessage(2, result, licenseInfo);
                            break;

                        case GET_ACCOUND_INFO:
                            TPAccountInfo accountInfo = (TPAccountInfo) object;
                            sendMessage(2, result, accountInfo);
                            break;

                        case GET_SERVICES_INFO:
                            TPServiceInfo serviceInfo = (TPServiceInfo) object;
                            sendMessage(2, result, serviceInfo);
                            break;

                        // A query type without a result class goes through ERROR, which posts via
                        // what 3 and ends the run as failed.
                        default:
                            machine.errorCode = TPStateCode.TP_UNKNOWN_ERROR;
                            synchronized (machine) {
                                machine.current = QueryState.STATE_QUERY_ERROR;
                            }
                            continue;
                    }
                    synchronized (machine) {
                        machine.current = QueryState.STATE_QUERY_NOT_READY;
                    }
                    ret = SubMachineReturn.SUB_STATE_FINISHED;
                    break;
                }
                case STATE_QUERY_PARAMS_SIGN_ERROR: {
                    sendMessage(3, machine.errorCode, "query error!");
                    synchronized (machine) {
                        machine.current = QueryState.STATE_QUERY_NOT_READY;
                    }
                    ret = SubMachineReturn.SUB_STATE_ERROR;
                    break;
                }
                case STATE_QUERY_PARAMS_SIGN_SUCCESS: {
                    boolean success = false;

                    // extra holds the device's reply as an AuthInfo. The hex data after its first
                    // 64 characters is decoded and appended to the body.
                    AuthInfo authInfo = (AuthInfo) machine.extra;
                    if (authInfo != null && mqttManager != null) {
                        QueryRequest request = (QueryRequest) stateInfo.value;
                        if (request.body != null) {
                            // payload: request body, separator byte 48, then the signature bytes
                            byte[] reqBody = request.body;
                            // The buffer is the body length plus 49, so the decoded part must be
                            // at most 48 bytes (96 hex characters) or arraycopy throws. With a
                            // 23-byte body and 160-character hexData, 96 hex digits give 48 bytes,
                            // the buffer is 72 bytes and the separator sits at index 23.
                            int len = request.body.length + 49;
                            byte[] buf = new byte[len];
                            System.arraycopy(reqBody, 0, buf, 0, request.body.length);
                            HexUtils.writeBits(buf, request.body.length * 8, 8, 48);

                            byte[] tmp = HexUtils.fromHex(authInfo.hexData.substring(64));
                            System.arraycopy(tmp, 0, buf, reqBody.length + 1, tmp.length);

                            MqttManager manager = mqttManager;
                            try {
                                if (manager.client == null) {
                                    LogUtil2.log(manager, "query service not connect!");
                                } else {
                                    MqttMessage message = new MqttMessage();
                                    message.setQos(0);
                                    // Published with QoS 0 and the retained flag on
                                    // request.content, the edge2/up topic built in START.
                                    message.setRetained(true);
                                    message.setPayload(buf);
                                    manager.client.publish(request.content, message);
                                    success = true;
                                }
                            } catch (MqttPersistenceException e) {
                                LogUtil2.log(manager, "MQTTManager : " + e.getMessage());
                            } catch (MqttException e) {
                                LogUtil2.log(manager, "MQTTManager : " + e.getMessage());
                            }
                        }
                    }

                    // A missing signature, body or client, or a publish exception, reports 9999.
                    // Either way the machine goes back to NOT_READY, so later queries are queued.
                    synchronized (machine) {
                        machine.current = QueryState.STATE_QUERY_NOT_READY;
                    }
                    if (success) {
                        ret = SubMachineReturn.SUB_STATE_FINISHED;
                    } else {
                        sendMessage(3, TPStateCode.TP_UNKNOWN_ERROR, "query error!");
                        ret = SubMachineReturn.SUB_STATE_ERROR;
                    }
                    break;
                }
                default: {
                    ThreadUtil.sleep(10);
                    continue;
                }
            }
            return ret;
        }
        ret = SubMachineReturn.SUB_STATE_ERROR;
        return ret;
    }

    /**
     * A slot counts as started when its current state is anything other than its own NOT_READY
     * value; for DS that is STATE_DS_NOT_READY. null and any other slot type give false. The first
     * four types read current under the slot's monitor, and the two query types go through
     * getCurrent.
     */
    public final boolean isStateStarted(StateSlot state) {
        if (state instanceof KeyGenContext) {
            Object current;
            synchronized (state) {
                current = state.current;
            }
            if (current != KeyGenState.STATE_KEY_GEN_NOT_READY) {
                return true;
            }
        }
        if (state instanceof MqttMachine) {
            Object current;
            synchronized (state) {
                current = state.current;
            }
            if (current != MqttState.STATE_MQTT_NOT_READY) {
                return true;
            }
        }

        if (state instanceof LoginContext) {
            Object current;
            synchronized (state) {
                current = state.current;
            }
            if (current != LoginState.STATE_LOGIN_NOT_READY) {
                return true;
            }
        }

        if (state instanceof RunDsMachine) {
            Object current;
            synchronized (state) {
                current = state.current;
            }
            if (current != DSState.STATE_DS_NOT_READY) {
                return true;
            }
        }

        if (state instanceof QueryTcpConnectMachine) {
            if (state.getCurrent() != QueryTCPConnectState.STATE_QUERY_TCP_CONNECT_NOT_READY) {
                return true;
            }
        }

        if (state instanceof QueryMachine) {
            if (state.getCurrent() != QueryState.STATE_QUERY_NOT_READY) {
                return true;
            }
        }

        return false;
    }

    /**
     * Takes a pooled Message and posts it to the main-looper handler, so listener code never runs
     * on the calling thread. arg1 carries the code and obj the payload for the what value.
     */
    public void sendMessage(int action, int ret, Object payload) {
        Message msg = Message.obtain();
        msg.what = action;
        msg.arg1 = ret;
        msg.obj = payload;
        handler.sendMessage(msg);
    }

    /**
     * Queues each necessary state that is idle, meaning neither queued nor started, and skips busy
     * ones. When the task maps an idle state to a replacement, the replacement is queued instead,
     * and only if it is idle too. Every queued entry carries the task's expand params. Example:
     * for states [A, B] with B mapped to C, an idle A is queued, while an idle B with C already
     * queued adds nothing. Returns -1 only without a TaskManager.
     */
    public int addTasks(TPTaskProcessCommon task) {
        TaskManager wrapper = TPSdkContext.getInstance().getStateDrivenWrapper();
        if (wrapper == null) {
            return -1;
        }

        int ret = -1;
        List<MainControlState> necessaryList = task.getNecessaryStateList();
        HashMap<MainControlState, MainControlState> replaceList = task.getReplaceableState();

        if (necessaryList != null) {
            for (MainControlState state : necessaryList) {
                ret = -1;
                MainControlState holdState = null;
                if (checkStateReady(state, wrapper) == 1) {
                    ret = 100;
                }

                if (ret == 100) {
                    if (replaceList != null && (holdState = replaceList.get(state)) != null) {
                        ret = 102;
                    } else {
                        ret = 101;
                    }
                }

                if (ret == 101) {
                    StateInfo info = new StateInfo();
                    info.state = state;
                    info.value = task.getExpandParams();
                    wrapper.addMessage(info);
                } else if (ret == 102 && checkStateReady(holdState, wrapper) == 1) {
                    StateInfo info = new StateInfo();
                    info.state = replaceList.get(state);
                    info.value = task.getExpandParams();
                    wrapper.addMessage(info);
                }
            }
        }
        return 0;
    }

    /**
     * On UNIICC the machines send device commands through what 0, which needs deviceListener.
     * Without one nothing starts, and 0 is still returned.
     */
    public int startAll() {
        if (serviceType == TPConfig.ServiceType.TP_SERVICE_UNIICC && deviceListener == null) {
            return 0;
        }
        // The flag is set before any thread starts, because every loop here stops as soon as it is
        // false. A Thread can be started only once, so a second call throws
        // IllegalThreadStateException.
        TPConfig.isTaskRunning = true;
        this.start();
        cloudThread.start();
        deviceThread.start();
        return 0;
    }
}
