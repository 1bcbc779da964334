/*
 * Runs a background thread that reads bytes from the cloud socket into one shared CloudCache and,
 * on each pass, lets whichever task-manager state machine is waiting for a cloud reply parse that
 * reply and move to its next state. The machines are checked in a fixed order each pass: key
 * generation, login, TCP connect query, service query, then data streaming. All of them read the
 * same cache, so what one branch removes or leaves is what the next branch sees. Replies are raced
 * against each machine's timeout, and some branches retry by sending their machine back to an
 * earlier state. While streaming, data is either forwarded raw or cut into 0x7E-headed frames that
 * dispatch turns into Handler messages, with a partly received frame carried across passes in
 * response.
 */
package app.device.protocol;

import app.codec.PacketCodec;
import app.util.HexUtils;
import app.util.LogUtil2;
import app.util.SocketClient;
import app.util.ThreadUtil;

import machine.KeyGenContext;
import machine.LoginContext;
import machine.QueryMachine;
import machine.QueryTcpConnectMachine;
import machine.RunDsMachine;
import machine.TaskManager;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.tp.tpservice.common.CloudCache;
import com.tp.tpservice.common.SimpleCloudResponse;
import com.tp.tpservice.common.TPConfig;
import com.tp.tpservice.common.TPSdkContext;
import com.tp.tpservice.common.TPServiceInfo;
import com.tp.tpservice.common.TPStateCode;
import com.tp.tpservice.machine.state.DSState;
import com.tp.tpservice.machine.state.KeyGenState;
import com.tp.tpservice.machine.state.LoginState;
import com.tp.tpservice.machine.state.MainControlState;
import com.tp.tpservice.machine.state.QueryState;
import com.tp.tpservice.machine.state.QueryTCPConnectState;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;

/**
 * A Thread subclass, so it is started once with start(), and run() keeps polling until the thread
 * is interrupted or TPConfig.isTaskRunning goes false.
 */
public class CloudWorker extends Thread {

    //=============状态机列表==================================
    public KeyGenContext keyGenMachine = null;
    /**
     * These machines are shared with the rest of the SDK through the TaskManager. Other threads
     * also move them, so each one's current state is read under its own lock before this thread
     * switches on it.
     */
    public LoginContext loginMachine = null;
    public QueryTcpConnectMachine queryTcpMachine = null;
    public QueryMachine queryMachine = null;
    public RunDsMachine runDsMachine = null;


    /**
     * Its channel is read directly on every pass. A null or disconnected channel just means
     * nothing new is appended that pass.
     */
    public SocketClient connection = null;
    /**
     * Classifies frames by message type and extracts payloads and integer codes from the cache. It
     * also receives the key material parsed from the auth reply.
     */
    public PacketCodec protocol = null;
    /**
     * Holds the last code produced by the key-generation or service-query branch. It is
     * overwritten on every reply those branches handle.
     */
    public int lastResult = 0;
    /**
     * Receives every message built by send. It must be set before any data is forwarded.
     */
    public Handler handler = null;
    /**
     * Compared with TPConfig.ServiceType.TP_SERVICE_NTRIP in the streaming branch. That type
     * forwards bytes unparsed, and any other type goes through the 0x7E frame splitter.
     */
    public int serviceType = 0;
    /**
     * Carries msgType and totalLen of the frame being streamed across loop passes. A totalLen of 0
     * means the next bytes must start with a new 0x7E header, and a positive value is the number
     * of payload bytes still to come.
     */
    public SimpleCloudResponse response = null;
    /**
     * The single receive buffer for all machines. New socket bytes are appended at getLen(), and
     * parsers shift leftover bytes to index 0 and shrink the length.
     */
    public CloudCache cloudCache = null;
    public TaskManager taskManager = null;
    /**
     * Looks up each machine by its MainControlState slot and casts it to the expected type. A slot
     * holding a different type fails here with a ClassCastException rather than later in run().
     */
    public CloudWorker(SocketClient connection, PacketCodec protocol, Handler handler, int serviceType) {
        this.taskManager = TPSdkContext.getInstance().getStateDrivenWrapper();
        this.keyGenMachine = (KeyGenContext) taskManager.getStateSlot(MainControlState.STATE_MAIN_CONTROL_KEYGEN);
        this.loginMachine = (LoginContext) taskManager.getStateSlot(MainControlState.STATE_MAIN_CONTROL_LOGIN);
        this.queryTcpMachine = (QueryTcpConnectMachine) taskManager.getStateSlot(MainControlState.STATE_MAIN_CONTROL_QUERY_TCP_CONNECT);
        this.queryMachine = (QueryMachine) taskManager.getStateSlot(MainControlState.STATE_MAIN_CONTROL_QUERY);
        this.runDsMachine = (RunDsMachine) taskManager.getStateSlot(MainControlState.STATE_MAIN_CONTROL_RUN_DS);
        this.connection = connection;
        this.protocol = protocol;
        this.handler = handler;
        this.serviceType = serviceType;
        this.cloudCache = new CloudCache();
        this.response = new SimpleCloudResponse();
    }



    /**
     * Wraps the three values into a pooled Message and posts it, so the Handler's own thread
     * handles it. For example, forwarded stream data uses what 1, arg1 0 and the bytes as obj.
     */
    public void send(int handlerValue, int errCode, Object payload){
        Message msg = Message.obtain();
        msg.what = handlerValue;
        msg.arg1 = errCode;
        msg.obj = payload;
        this.handler.sendMessage(msg);
    }

    /**
     * Each pass does three things in order: it appends any newly read socket bytes, it gives each
     * machine's waiting state a chance to parse the cache, and then it sleeps 100 ms. A reply
     * therefore waits at least one pass before it is handled.
     */
    @Override
    public void run() {
        // Declared outside the loop, so it keeps the last value between passes. Every branch that
        // reports it assigns it first.
        int errCode = 0;
        while (!CloudWorker.this.isInterrupted() && TPConfig.isTaskRunning) {
            {
                // Reading can be paused through the cache. While it is, the branches keep parsing
                // only what is already buffered.
                if (cloudCache.isContinueRead()) {
                    byte[] response = null;
                    SocketChannel channel = connection.channel;
                    if (channel != null && channel.isConnected()) {
                        // A fresh buffer of ARRAY_MAX_BUF bytes on each pass caps one read at that
                        // size. Only its first read bytes are copied out.
                        ByteBuffer buffer = ByteBuffer.allocate(TPConfig.TPSize.ARRAY_MAX_BUF);
                        try {
                            // SocketChannel.read returns -1 at end of stream and 0 when no bytes
                            // were taken. Neither case produces a response array, so only positive
                            // counts add data.
                            int read = connection.channel.read(buffer);
                            if (read > 0) {
                                response = new byte[read];
                                System.arraycopy(buffer.array(), 0, response, 0, read);
                            }
                        } catch (IOException e) {
                            // A read failure is only logged. The loop goes on, and the state
                            // machines handle the missing reply through their timeouts.
                            e.printStackTrace();
                            LogUtil2.log(connection, e.getMessage());
                        }
                    }
                    if (response != null) {
                        int len = response.length;
                        // Appends after the bytes already buffered and then advances the length,
                        // so a reply split over several reads builds up in order.
                        System.arraycopy(response, 0, cloudCache.getData(), cloudCache.getLen(), len);
                        cloudCache.setLen(cloudCache.getLen() + len);
                    }
                }
                // Takes a snapshot of the state under the machine's lock. The switch then works on
                // that value even if another thread changes the state meanwhile.
                KeyGenState MainControlState = null;
                synchronized (keyGenMachine) {
                    MainControlState = (KeyGenState) keyGenMachine.current;
                }
                switch (MainControlState) {
                    case STATE_KEY_GEN_CLOUD_RESPONSE:
                        {
                            MainControlState.name();
                            // Error code stored when the key-generation reply does not arrive in
                            // time, either on the final failure or before a retry.
                            final int TIME_OUT = 6011;
                            // Until the timeout, the branch waits 20 ms per empty pass. After it,
                            // the branch gives up if the attempt limit is reached and otherwise
                            // returns to STATE_KEY_GEN_CONNECT_CLOUD with the count raised.
                            if (!keyGenMachine.isTimedOut()) {
                                if (cloudCache.getLen() != 0) {
                                    CloudCache cache = cloudCache;
                                    if (cache != null && cache.getLen() != 0) {
                                        byte[] data = cache.getData();
                                        // Only an auth-response frame is parsed. Any other frame
                                        // at the head of the cache ends key generation with code
                                        // -1.
                                        if (protocol.getMsgType(data, cache.getLen())
                                                == TPConfig.CloudRespMsgType.MSGTYPE_AUTH_RESPONSE) {
                                            // 第4~5字节为长度，第6~9字节为应答码
                                            int totalLen = HexUtils.readBits(data, 32, 8)
                                                    | (HexUtils.readBits(data, 40, 8) << 8);
                                            // The auth body holds a 4-byte code at bytes 6..9, two
                                            // 2-byte lengths at 10..13, and then three
                                            // back-to-back fields. So totalLen counts 8 bytes of
                                            // code and lengths plus the three fields.
                                            if (totalLen > 0) {
                                                byte[] codeBytes = new byte[32];
                                                System.arraycopy(data, 6, codeBytes, 0, 4);
                                                errCode = HexUtils.toNumber(codeBytes, Integer.class).intValue();
                                                // Only code 200 carries key data. Any other code
                                                // read from the reply is passed on unchanged as the
                                                // machine's error code.
                                                if (errCode == 200) {
                                                    // 第10~13字节为前两段的长度，内容从第14字节开始
                                                    int firstLen = HexUtils.readBits(data, 80, 8)
                                                            | (HexUtils.readBits(data, 88, 8) << 8);
                                                    int secondLen = HexUtils.readBits(data, 96, 8)
                                                            | (HexUtils.readBits(data, 104, 8) << 8);
                                                    // Example: totalLen 100, firstLen 64 and secondLen 6
                                                    // give lastLen 100 - 8 - 6 - 64 = 22. The frame then
                                                    // spans 14 + 64 + 6 + 22 = 106 bytes, which is 6
                                                    // header bytes plus totalLen.
                                                    int lastLen = totalLen - 8 - secondLen - firstLen;
                                                    // Rejects lengths that would make the copies below
                                                    // read past the buffered bytes or the array. A
                                                    // negative lastLen means the two lengths claim more
                                                    // than the body holds.
                                                    if (lastLen < 0
                                                            || 14 + firstLen + secondLen + lastLen > cache.getLen()
                                                            || 14 + firstLen + secondLen + lastLen > data.length) {
                                                        errCode = -1;
                                                    } else {
                                                        // The three fields are stored as hex strings on the
                                                        // codec's manager: public key, then MAC, then
                                                        // encrypted private key. They are read in that order
                                                        // from byte 14.
                                                        byte[] first = new byte[firstLen];
                                                        System.arraycopy(data, 14, first, 0, firstLen);
                                                        protocol.manager.sPubKey = HexUtils.toHex(first);
                                                        // 112 bits is the 14-byte offset where content
                                                        // starts. Adding firstLen*8 points at the second
                                                        // field, so bitPos/8 is its byte index.
                                                        int bitPos = firstLen * 8 + 112;
                                                        byte[] second = new byte[secondLen];
                                                        System.arraycopy(data, bitPos / 8, second, 0, secondLen);
                                                        protocol.manager.tpMac = HexUtils.toHex(second);
                                                        bitPos = bitPos + secondLen * 8;
                                                        byte[] last = new byte[lastLen];
                                                        System.arraycopy(data, bitPos / 8, last, 0, lastLen);
                                                        protocol.manager.encPrivateKey = HexUtils.toHex(last);
                                                        // 把后面的内容往前挪
                                                        int consumed = (bitPos + lastLen * 8) / 8;
                                                        // consumed is the end of the third field, 14 +
                                                        // firstLen + secondLen + lastLen bytes. Anything
                                                        // buffered after it belongs to a later frame and is
                                                        // moved to the front.
                                                        int remain = cache.getLen() - consumed;
                                                        if (remain > 0) {
                                                            System.arraycopy(data, consumed, data, 0, remain);
                                                        }
                                                        // The cache length drops by exactly the frame's
                                                        // size, so a following frame stays intact for the
                                                        // later branches.
                                                        cache.setLen(cache.getLen() - consumed);
                                                    }
                                                }
                                            } else {
                                                errCode = -1;
                                            }
                                        } else {
                                            errCode = -1;
                                        }
                                    } else {
                                        // Unreachable while the outer length check holds, since
                                        // the cache is the same object and was just found
                                        // non-empty.
                                        errCode = 0;
                                    }
                                    // The reply is resolved here: code 200 moves key generation to
                                    // success, and any other value, including -1 for a malformed
                                    // frame, moves it to the error state with that code.
                                    lastResult = errCode;
                                    if (errCode == 200) {
                                        keyGenMachine.setCurrent(KeyGenState.STATE_KEY_GEN_CLOUD_RESPONSE_SUCCESS);
                                    } else {
                                        keyGenMachine.errorCode = errCode;
                                        keyGenMachine.setCurrent(KeyGenState.STATE_KEY_GEN_CLOUD_RESPONSE_ERROR);
                                    }
                                } else {
                                    // No bytes yet, so it waits briefly and checks again on the
                                    // next pass.
                                    ThreadUtil.sleep(20);
                                }
                            } else {
                                if (keyGenMachine.isOverLimit()) {
                                    keyGenMachine.errorCode = TIME_OUT;
                                    keyGenMachine.setCurrent(KeyGenState.STATE_KEY_GEN_CLOUD_RESPONSE_ERROR);
                                } else {
                                    // Waits 300 ms, counts the attempt and sets the connect state
                                    // again, so the key exchange restarts from the connection
                                    // step.
                                    ThreadUtil.sleep(300);
                                    keyGenMachine.incrementCount();
                                    keyGenMachine.errorCode = TIME_OUT;
                                    keyGenMachine.setCurrent(KeyGenState.STATE_KEY_GEN_CONNECT_CLOUD);
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
                // Login has four waiting states, each with the same timeout rule. Within the
                // timeout it parses buffered bytes or waits, and after it either fails with
                // TP_SDK_NET_TIMEOUT at the attempt limit or counts a retry and returns to
                // STATE_LOGIN_WAIT_VALID_GGA.
                LoginState loginState = null;
                synchronized (loginMachine) {
                    loginState = (LoginState) loginMachine.current;
                }
                switch (loginState) {
                    case STATE_LOGIN_BY_NTRIP_RESPONSE: {
                        if (!loginMachine.isTimedOut()) {
                            if (cloudCache.getLen() != 0) {
                                // The whole buffer is decoded as text with the platform default
                                // charset and searched for the reply markers.
                                String tmpStr = new String(cloudCache.getData(), 0, cloudCache.getLen());
                                // "ICY 200 OK" is checked before "ERROR", so a buffer containing
                                // both counts as success.
                                if (tmpStr.contains("ICY 200 OK")) {
                                    loginMachine.setCurrent(LoginState.STATE_LOGIN_BY_NTRIP_SUCCESS);
                                } else if (tmpStr.contains("ERROR")) {
                                    loginMachine.errorCode = TPStateCode.TP_SDK_ACCOUNT_OR_PASSWORD_ERROR;
                                    loginMachine.setCurrent(LoginState.STATE_LOGIN_ERROR);
                                }
                                // The cache is cleared whatever matched. A reply with neither
                                // marker is dropped, and the state stays put until more data
                                // arrives or the timeout hits.
                                cloudCache.setLen(0);
                            } else {
                                ThreadUtil.sleep(20);
                            }
                        } else {
                            if (loginMachine.isOverLimit()) {
                                loginMachine.errorCode = TPStateCode.TP_SDK_NET_TIMEOUT;
                                loginMachine.setCurrent(LoginState.STATE_LOGIN_ERROR);
                            } else {
                                ThreadUtil.sleep(300);
                                loginMachine.incrementCount();
                                loginMachine.setCurrent(LoginState.STATE_LOGIN_WAIT_VALID_GGA);
                            }
                        }
                    }
                    break;
                    case STATE_LOGIN_BY_PRIVATE_FOR_SALT:
                        if (!loginMachine.isTimedOut()) {
                            if (cloudCache.getLen() != 0) {
                                // A null payload leaves the state unchanged, so the branch tries
                                // again on the next pass without sleeping.
                                byte[] authCodePayload = this.protocol.extractPayload(cloudCache);
                                // The returned payload is kept in extra for the next login step,
                                // which builds its parameters from it.
                                if (authCodePayload != null) {
                                    loginMachine.extra = authCodePayload;
                                    loginMachine.setCurrent(LoginState.STATE_LOGIN_BY_PRIVATE_FOR_CONSTRUCT_PARAMS);
                                }
                            } else {
                                ThreadUtil.sleep(200);
                            }
                        } else {
                            if (loginMachine.isOverLimit()) {
                                LogUtil2.log(CloudWorker.this, "Maximum number of attempts exceeded!");
                                loginMachine.errorCode = TPStateCode.TP_SDK_NET_TIMEOUT;
                                loginMachine.setCurrent(LoginState.STATE_LOGIN_ERROR);
                            } else {
                                ThreadUtil.sleep(300);
                                LogUtil2.log(CloudWorker.this, "reconnect！");
                                loginMachine.incrementCount();
                                loginMachine.setCurrent(LoginState.STATE_LOGIN_WAIT_VALID_GGA);
                            }
                        }
                        break;
                    case STATE_LOGIN_BY_PRIVATE_FOR_START_CONNECT_RESPONSE:
                        if (!loginMachine.isTimedOut()) {
                            if (cloudCache.getLen() != 0) {
                                // Extracts the integer code from a connect-response frame. Only
                                // TP_SDK_RESPONSE_SUCCESS moves on to activation, and any other
                                // value becomes the login error code.
                                int connectCodePayload = this.protocol.extractInteger(cloudCache, TPConfig.CloudRespMsgType.MSGTYPE_NRTK_CONNECT_RESPONSE);
                                if (connectCodePayload == TPStateCode.TP_SDK_RESPONSE_SUCCESS) {
                                    loginMachine.setCurrent(LoginState.STATE_LOGIN_BY_PRIVATE_FOR_START_ACTIVE);
                                } else {
                                    loginMachine.errorCode = connectCodePayload;
                                    loginMachine.setCurrent(LoginState.STATE_LOGIN_ERROR);
                                }
                            } else {
                                ThreadUtil.sleep(200);
                            }
                        } else {
                            if (loginMachine.isOverLimit()) {
                                LogUtil2.log(CloudWorker.this, "Maximum number of attempts exceeded！");
                                loginMachine.errorCode = TPStateCode.TP_SDK_NET_TIMEOUT;
                                loginMachine.setCurrent(LoginState.STATE_LOGIN_ERROR);
                            } else {
                                ThreadUtil.sleep(300);
                                LogUtil2.log(CloudWorker.this, "reconnect！");
                                loginMachine.incrementCount();
                                loginMachine.setCurrent(LoginState.STATE_LOGIN_WAIT_VALID_GGA);
                            }
                        }
                        break;
                    case STATE_LOGIN_BY_PRIVATE_FOR_START_ACTIVE_RESPONSE:
                        if (!loginMachine.isTimedOut()) {
                            if (cloudCache.getLen() != 0) {
                                // Same pattern for the activation reply. Success here completes
                                // the login, and any other code ends it with that code.
                                int activeCodePayload = this.protocol.extractInteger(cloudCache, TPConfig.CloudRespMsgType.MSGTYPE_NRTK_ACTIVE_RESPONSE);
                                if (activeCodePayload == TPStateCode.TP_SDK_RESPONSE_SUCCESS) {
                                    loginMachine.setCurrent(LoginState.STATE_LOGIN_SUCCESS);
                                } else {
                                    loginMachine.errorCode = activeCodePayload;
                                    loginMachine.setCurrent(LoginState.STATE_LOGIN_ERROR);
                                }
                            } else {
                                ThreadUtil.sleep(200);
                            }
                        } else {
                            if (loginMachine.isOverLimit()) {
                                LogUtil2.log(CloudWorker.this, "Maximum number of attempts exceeded！");
                                loginMachine.errorCode = TPStateCode.TP_SDK_NET_TIMEOUT;
                                loginMachine.setCurrent(LoginState.STATE_LOGIN_ERROR);
                            } else {
                                ThreadUtil.sleep(300);
                                LogUtil2.log(CloudWorker.this, "reconnect！");
                                loginMachine.incrementCount();
                                loginMachine.setCurrent(LoginState.STATE_LOGIN_WAIT_VALID_GGA);
                            }
                        }
                        break;
                    default:
                        break;
                }

                // Unlike login and key generation, a timeout here goes straight to
                // STATE_QUERY_TCP_CONNECT_ERROR with no retry count.
                QueryTCPConnectState tcpConnectState = null;
                synchronized (queryTcpMachine) {
                    tcpConnectState = (QueryTCPConnectState) queryTcpMachine.current;
                }
                switch (tcpConnectState) {
                    case STATE_QUERY_TCP_CONNECT_FOR_SALT_RESPONSE:
                        if (!queryTcpMachine.isTimedOut()) {
                            if (cloudCache.getLen() != 0) {
                                // The extracted payload is handed to the machine through extra
                                // before it moves to its success state. A null payload leaves the
                                // state waiting.
                                byte[] authCodePayload = this.protocol.extractPayload(cloudCache);
                                if (authCodePayload != null) {
                                    queryTcpMachine.extra = authCodePayload;
                                    queryTcpMachine.setCurrent(QueryTCPConnectState.STATE_QUERY_TCP_CONNECT_FOR_SALT_SUCCESS);
                                }
                            } else {
                                ThreadUtil.sleep(20);
                            }
                        } else {
                            queryTcpMachine.errorCode = TPStateCode.TP_SDK_NET_TIMEOUT;
                            queryTcpMachine.setCurrent(QueryTCPConnectState.STATE_QUERY_TCP_CONNECT_ERROR);
                        }
                        break;
                    case STATE_QUERY_TCP_CONNECT_FOR_RESULT:
                        if (!queryTcpMachine.isTimedOut()) {
                            if (cloudCache.getLen() != 0) {
                                int connectCodePayload = this.protocol.extractInteger(cloudCache, TPConfig.CloudRespMsgType.MSGTYPE_NRTK_CONNECT_RESPONSE);
                                if (connectCodePayload == TPStateCode.TP_SDK_RESPONSE_SUCCESS) {
                                    queryTcpMachine.setCurrent(QueryTCPConnectState.STATE_QUERY_TCP_CONNECT_SUCCESS);
                                } else {
                                    queryTcpMachine.errorCode = connectCodePayload;
                                    queryTcpMachine.setCurrent(QueryTCPConnectState.STATE_QUERY_TCP_CONNECT_ERROR);
                                }
                            } else {
                                // Polls at 10 ms, the shortest wait in this loop.
                                ThreadUtil.sleep(10);
                            }
                        } else {
                            queryTcpMachine.errorCode = TPStateCode.TP_SDK_NET_TIMEOUT;
                            queryTcpMachine.setCurrent(QueryTCPConnectState.STATE_QUERY_TCP_CONNECT_ERROR);
                        }
                        break;
                    default:
                        break;
                }
                // The service query parses its reply only when the frame at the head of the cache
                // is a query-service reply. A timeout ends it with TP_SDK_NET_TIMEOUT.
                QueryState queryState = null;
                synchronized (queryMachine) {
                    queryState = (QueryState) queryMachine.current;
                }
                //query
                switch (queryState) {
                    case STATE_QUERY_BY_TCP_RESPONSE: {
                        if (!queryMachine.isTimedOut()) {
                            // other frames at the head (RTCM of a running session) are left to the DS branch
                            if (protocol.getMsgType(cloudCache.getData(), cloudCache.getLen())
                                    == TPConfig.CloudRespMsgType.MSGTYPE_QUERY_SERVICE) {
                                TPServiceInfo tpServiceInfo = new TPServiceInfo();
                                CloudCache cache = cloudCache;
                                if (cache != null && cache.getLen() != 0) {
                                    byte[] data = cache.getData();
                                    // Re-checks the type and rejects a frame whose declared length
                                    // from bytes 4..5 is not positive. Example: bytes 0x10 and
                                    // 0x01 read low byte first give 0x0110 = 272.
                                    if (protocol.getMsgType(data, cache.getLen())
                                            != TPConfig.CloudRespMsgType.MSGTYPE_QUERY_SERVICE
                                            || (HexUtils.readBits(data, 32, 8)
                                            | (HexUtils.readBits(data, 40, 8) << 8)) <= 0) {
                                        errCode = -1;
                                    } else {
                                        byte[] codeBytes = new byte[32];
                                        System.arraycopy(data, 6, codeBytes, 0, 4);
                                        errCode = HexUtils.toNumber(codeBytes, Integer.class).intValue();
                                        // Only a success code is followed by service entries. A
                                        // different code is kept as the error, and the frame is
                                        // still consumed below.
                                        if (errCode == TPStateCode.TP_SDK_RESPONSE_SUCCESS) {
                                            tpServiceInfo.setCode(0);
                                            // The entry count is a 2-byte value at bytes 10..11.
                                            // The entries follow from byte 12.
                                            int serviceCount = HexUtils.toNumberAt(data, 10, 2, Integer.class).intValue();
                                            // The bound is computed in long, so a large count
                                            // cannot overflow the multiply. Example: 2 entries
                                            // need 12 + 2*32 = 76 buffered bytes, and a shorter
                                            // buffer makes the reply an error with no entries
                                            // parsed.
                                            if (serviceCount < 0
                                                    || 12L + serviceCount * 32L > cache.getLen()
                                                    || 12L + serviceCount * 32L > data.length) {
                                                errCode = -1;
                                                serviceCount = 0;
                                            }
                                            ArrayList<TPServiceInfo.Service> services = new ArrayList<>();
                                            // 服务条目从第12字节开始，每条32字节
                                            int bitPos = 96;
                                            // Each 32-byte entry holds: type as 2 bytes at +0,
                                            // expire time as 8 at +2, active time as 8 at +10,
                                            // active status as 2 at +18, charge mode as 2 at +20,
                                            // surplus count as 8 at +22 and service status as 2 at
                                            // +30.
                                            for (int i = 0; i < serviceCount; i++) {
                                                int type = HexUtils.toNumberAt(data,
                                                        bitPos / 8, 2, Integer.class).intValue();
                                                long expireTime = HexUtils.toNumberAt(data,
                                                        (bitPos + 16) / 8, 8, Long.class).longValue();
                                                long activeTime = HexUtils.toNumberAt(data,
                                                        (bitPos + 80) / 8, 8, Long.class).longValue();
                                                int activeStatus = HexUtils.toNumberAt(data,
                                                        (bitPos + 144) / 8, 2, Integer.class).intValue();
                                                int chargeMode = HexUtils.toNumberAt(data,
                                                        (bitPos + 160) / 8, 2, Integer.class).intValue();
                                                long surplusNum = HexUtils.toNumberAt(data,
                                                        (bitPos + 176) / 8, 8, Long.class).longValue();
                                                int serviceStatus = HexUtils.toNumberAt(data,
                                                        (bitPos + 240) / 8, 2, Integer.class).intValue();
                                                // Moves to the next entry, since 256 bits is 32
                                                // bytes.
                                                bitPos += 256;
                                                TPServiceInfo.Service service = new TPServiceInfo.Service();
                                                service.setServiceType(type);
                                                service.setExpireTime(expireTime);
                                                service.setActiveTime(activeTime);
                                                service.setActiveStatus(activeStatus);
                                                service.setChargeMode(chargeMode);
                                                service.setSurplusNum(surplusNum);
                                                service.setServiceStatus(serviceStatus);
                                                services.add(service);
                                            }
                                            // Set only when the code was a success. An
                                            // entry-bounds failure still sets the list, but empty,
                                            // and the -1 error stops it from being reported.
                                            tpServiceInfo.setServices(services);
                                        }
                                    }
                                    // the reply is consumed, so the next read and the next query see fresh data
                                    int used = Math.min(cache.getLen(), 6 + (HexUtils.readBits(data, 32, 8)
                                            | (HexUtils.readBits(data, 40, 8) << 8)));
                                    // Removes 6 + the declared length, capped at the buffered
                                    // length. Example: a 76-byte frame in 100 buffered bytes
                                    // leaves the last 24 bytes at index 0.
                                    System.arraycopy(data, used, data, 0, cache.getLen() - used);
                                    cache.setLen(cache.getLen() - used);
                                } else {
                                    // Unreachable while the outer check holds, since an empty
                                    // cache is not treated as a query-service frame here.
                                    errCode = 0;
                                }
                                // Any code other than TP_SDK_RESPONSE_SUCCESS, including -1 for a
                                // malformed reply, becomes the query error. On success the parsed
                                // service info is handed over through extra.
                                lastResult = errCode;
                                if (errCode != TPStateCode.TP_SDK_RESPONSE_SUCCESS) {
                                    queryMachine.errorCode = errCode;
                                    queryMachine.setCurrent(QueryState.STATE_QUERY_ERROR);
                                } else {
                                    queryMachine.extra = tpServiceInfo;
                                    queryMachine.setCurrent(QueryState.STATE_QUERY_SUCCESS);
                                }
                            } else {
                                // 延时
                                ThreadUtil.sleep(20);
                            }
                        } else {
                            queryMachine.errorCode = TPStateCode.TP_SDK_NET_TIMEOUT;
                            queryMachine.setCurrent(QueryState.STATE_QUERY_ERROR);
                        }
                    }
                    break;
                    default:
                        break;
                }
                // Unlike the other machines, this state is read through getCurrent() without
                // taking the machine's lock.
                DSState dsState = (DSState) runDsMachine.getCurrent();
                //DS
                switch (dsState) {
                    case STATE_DS_START:
                        // While streaming, whatever the earlier branches left in the cache is
                        // treated as stream data.
                        if (cloudCache != null && cloudCache.getLen() != 0) {
                            int len = cloudCache.getLen();
                            byte[] data = cloudCache.getData();
                            // For this service type, every buffered byte is forwarded as one
                            // message and the cache is emptied, with no framing.
                            if (this.serviceType == TPConfig.ServiceType.TP_SERVICE_NTRIP) {
                                byte[] bytes = new byte[len];
                                System.arraycopy(data, 0, bytes, 0, len);
                                send(1,0,bytes);
                                cloudCache.setLen(0);
                            } else {
                                // 分好几个阶段,自动流转
                                int stage = 200;


                                // 阶段1：以 0x7E 帧头为特征
                                if (response.totalLen == 0)
                                    stage = 100;

                                // Stages: 100 starts a new frame, 101 parses its 6-byte header,
                                // 200 continues a frame whose totalLen is still pending, and 255
                                // ends the pass. A new frame is expected only when
                                // response.totalLen is 0.
                                if (stage == 100) {
                                    // A new frame must begin with 0x7E. If it does not, the whole
                                    // buffer is dropped rather than searched for a later header.
                                    if (data[0] != 0x7E) {
                                        cloudCache.setLen(0);
                                        stage = 255;     // Finish
                                    }
                                    else
                                        stage = 101;
                                }

                                // 阶段2：分析出帧内容的总长度，并做初始化
                                if (stage == 101) {
                                    // 帧头共6字节：0x7E，第2~3字节为消息类型，第4~5字节为帧内容长度
                                    int ret = -1;
                                    // Fewer than 6 bytes cannot hold the header. The bytes are
                                    // kept, marked not recognizable, and retried once more arrive.
                                    if (cloudCache.getLen() < 6)
                                        ret = 1;
                                    else {
                                        byte[] buf = cloudCache.getData();
                                        if (buf[0] == 0x7E) {
                                            // Bytes 2..3 give the message type, read low byte
                                            // first the same way as the length field.
                                            int param = HexUtils.readBits(buf, 16, 8) | (HexUtils.readBits(buf, 24/*3 * 8*/, 8) << 8);
                                            // Only the three streamed types start a frame. Any
                                            // other type makes ret stay -1, and the whole buffer
                                            // is discarded.
                                            if (param == TPConfig.CloudRespMsgType.MSGTYPE_RTCM
                                                    || param == TPConfig.CloudRespMsgType.MSGTYPE_CMCC_CHANGE
                                                    || param == TPConfig.CloudRespMsgType.MSGTYPE_OUT_OF_RANGE) {
                                                response.msgType = param;
                                                param = HexUtils.readBits(buf, 32, 8) | (HexUtils.readBits(buf, 40/*5 * 8*/, 8) << 8);
                                                response.totalLen = param;
                                                ret = 0;
                                            }
                                        }
                                    }
                                    if (ret == 1) {
                                        // More...
                                        cloudCache.setRecognizable(false);
                                    } else if (ret == -1) {
                                        // 无法识别，废弃掉该帧
                                        cloudCache.setLen(0);
                                    } else {
                                        cloudCache.setRecognizable(true);
                                        // Payload bytes already buffered, not counting the 6-byte
                                        // header.
                                        int cachePayloadLen = cloudCache.getLen() - 6;
                                        byte[] temp;
                                        // If the buffer holds more than this frame, the payload is
                                        // cut out and the rest is shifted down. Example: totalLen
                                        // 40 in 60 buffered bytes leaves 60 - 6 - 40 = 14 bytes
                                        // for the next frame.
                                        if (response.totalLen < cachePayloadLen) {
                                            // 创建临时内存并拷贝帧内容（不含帧头）
                                            temp = new byte[response.totalLen];
                                            System.arraycopy(data, 6, temp, 0, response.totalLen);
                                            // 把后面的内容往前挪（不含帧头）
                                            System.arraycopy(data, response.totalLen + 6, data, 0,
                                                    cloudCache.getLen() - 6 - response.totalLen);

                                            // 更新长度
                                            cloudCache.setLen(cachePayloadLen - response.totalLen);
                                            // The frame is complete, so the next pass starts at
                                            // stage 100 and looks for a header.
                                            response.totalLen = 0;
                                        } else {
                                            // 创建临时内存并拷贝帧内容（不含帧头）
                                            temp = new byte[cachePayloadLen];
                                            // Otherwise every buffered payload byte is taken.
                                            // Example: totalLen 100 with 60 buffered bytes
                                            // dispatches 54 and leaves totalLen 46 for stage 200.
                                            System.arraycopy(data, 6, temp, 0, cachePayloadLen);
                                            cloudCache.setLen(0);
                                            // An exact fit brings totalLen to 0, so the next data
                                            // is parsed as a new header.
                                            response.totalLen -= cachePayloadLen;
                                        }
                                        // Each piece is dispatched as soon as it is cut, so a
                                        // frame split over several reads reaches dispatch as
                                        // several chunks of the same type.
                                        dispatch(temp, response.msgType);
                                    }
                                    stage = 255;    // Finish
                                }

                                // 阶段3：接续上一帧未收完的内容（缓存中无帧头）
                                if (stage == 200) {
                                    byte[] temp;
                                    // If the buffer holds less than what remains, all of it is
                                    // taken and totalLen shrinks. Example: 46 pending with 30
                                    // buffered leaves 16 pending.
                                    if (response.totalLen > cloudCache.getLen()) {
                                        temp = new byte[cloudCache.getLen()];
                                        System.arraycopy(data, 0, temp, 0, cloudCache.getLen());
                                        response.totalLen -= cloudCache.getLen();
                                        cloudCache.setLen(0);
                                    } else {
                                        // Otherwise only the frame's remainder is taken. Example:
                                        // 46 pending with 50 buffered takes 46, resets totalLen
                                        // and shifts the last 4 bytes to the front as the start of
                                        // the next frame.
                                        int frameLen = response.totalLen;
                                        temp = new byte[frameLen];
                                        System.arraycopy(data, 0, temp, 0, frameLen);
                                        response.totalLen = 0;
                                        // 把后面的内容往前挪
                                        System.arraycopy(data, frameLen, data, 0, cloudCache.getLen() - frameLen);
                                        cloudCache.setLen(cloudCache.getLen() - frameLen);
                                    }
                                    dispatch(temp, response.msgType);
                                }
                            }
                        }
                        break;
                    default:
                        break;

                }
            }
            // Paces the loop at roughly 100 ms per pass on top of any sleep taken inside a branch.
            ThreadUtil.sleep(100);
        }


    }

    /**
     * Turns one frame piece into its effect by type. Stream data is copied and posted, a range
     * notice posts a code, and the change message is transformed in place and then stops the
     * worker loop. Types other than these three are ignored.
     */
    public final void dispatch(byte[] data, int msgType) {

        // The copy is what goes into the Message, so the Handler thread gets its own array.
        if (msgType == TPConfig.CloudRespMsgType.MSGTYPE_RTCM) {
            byte[] temp = new byte[data.length];
            System.arraycopy(data, 0, temp, 0, data.length);
            send(1, 0, temp);
        } else if (msgType == TPConfig.CloudRespMsgType.MSGTYPE_CMCC_CHANGE) {

            // The body starts with four 1-byte lengths for the first four segments. Whatever
            // follows them forms a fifth segment whose length is the remainder.
            int size = data.length;
            //进行解密
            byte[] key = TPSdkContext.getInstance().getDeviceInfo().shaValue;
            // Segment data starts after the four length bytes.
            int pos = 4;//前4个字节为前四段各自的长度
            int tokenLen = 0;
            int saltLen = 0;
            int cLen = 0;
            int endLen = 0;
            int otherLen = -1;
            // A body under 4 bytes leaves otherLen at -1, so no segment is touched and only the
            // size error is logged.
            if (size >= 4) {
                tokenLen = HexUtils.readBits(data, 0, 8);
                saltLen = HexUtils.readBits(data, 8, 8);
                cLen = HexUtils.readBits(data, 16, 8);
                endLen = HexUtils.readBits(data, 24, 8);
                // Example: size 60 with lengths 10, 8, 16 and 4 gives otherLen 60 - 10 - 8 - 16 -
                // 4 - 4 = 18. A negative result means the declared lengths exceed the body.
                otherLen = size - tokenLen - saltLen - cLen - endLen - 4;
            }
            if (otherLen >= 0) {
                int index = 0;
                // Each segment is XORed in place with the key. index is reset to 0 before every
                // segment, so each one restarts at key byte 0.
                for (int i = pos; i < pos + tokenLen; i++) {
                    data[i] = (byte) (data[i] ^ key[index % 32]);
                    index++;
                }
                // pos moves past each segment in turn, so the five loops cover bytes 4 to size-1
                // without overlap.
                pos = pos + tokenLen;
                index = 0;
                for (int i = pos; i < pos + saltLen; i++) {
                    data[i] = (byte) (data[i] ^ key[index % 32]);
                    index++;
                }
                pos = pos + saltLen;
                index = 0;
                for (int i = pos; i < pos + cLen; i++) {
                    data[i] = (byte) (data[i] ^ key[index % 32]);
                    index++;
                }
                pos = pos + cLen;
                index = 0;
                for (int i = pos; i < pos + endLen; i++) {
                    data[i] = (byte) (data[i] ^ key[index % 32]);
                    index++;
                }
                pos = pos + endLen;
                index = 0;
                for (int i = pos; i < pos + otherLen; i++) {
                    data[i] = (byte) (data[i] ^ key[index % 32]);
                    index++;
                }
            } else {
                Log.e("TPService", "PrivateType 104(0x68): size error!");
            }
            // Clears the global running flag in every case, which ends this worker's loop after
            // the current pass and stops any other loop that checks it.
            TPConfig.isTaskRunning = false;
        } else if (msgType == TPConfig.CloudRespMsgType.MSGTYPE_OUT_OF_RANGE) {
            // The payload is converted to a number and posted as arg1 under what 1, with no object
            // attached.
            send(1, HexUtils.toNumber(data, Integer.class), null);
        }
    }

}
