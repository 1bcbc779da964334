/*
 * Runs a worker thread that takes device byte buffers from dataQueue, logs them, passes them to
 * the rules wrapper and then offers each buffer in turn to five state machines from the shared
 * TaskManager: key generation, MQTT login, login, DS run and query. For each machine it reads the
 * current state and acts only on states that wait for a device reply. In those states it points
 * the shared FrameReader at the parser that state expects and feeds it the buffer; a return of 0
 * moves the machine to a success or error state. After a timeout, a state either reaches an error
 * state with an error code once over the retry limit, or increments its count and steps back to a
 * preceding state. Valid GGA records are cached, and in the DS start state they are written to the
 * socket.
 */
package app.device.protocol;

import machine.MqttMachine;
import machine.QueryMachine;
import machine.RunDsMachine;
import machine.TaskManager;
import machine.StateInfo;
import machine.StateSlot;
import machine.KeyGenContext;
import machine.LoginContext;

import frame.FrameReader;
import frame.SentenceParser;
import frame.BinaryFrameParser;
import frame.CsvRecordParser;
import frame.HeaderRecordParser;
import frame.CommandParser;

import info.AuthInfo;
import info.CertBytes;
import info.DeviceInfo;
import info.NmeaInfo;
import info.RawBytes;

import app.codec.PacketCodec;

import app.util.ExpiringBytes;
import app.util.HexUtils;
import app.util.LogUtil2;
import app.util.RecordValidator;
import app.util.SocketClient;
import app.util.ThreadUtil;

import android.os.Handler;
import android.os.Message;

import com.tp.tpservice.common.TPConfig;
import com.tp.tpservice.common.TPSdkContext;
import com.tp.tpservice.common.TPStateCode;
import com.tp.tpservice.common.TPTaskLevel;
import com.tp.tpservice.machine.state.DSState;
import com.tp.tpservice.machine.state.KeyGenState;
import com.tp.tpservice.machine.state.LoginState;
import com.tp.tpservice.machine.state.MainControlState;
import com.tp.tpservice.machine.state.MqttState;
import com.tp.tpservice.machine.state.QueryState;
import com.tp.tpservice.tplog.TPRulesWrapper;
import com.tp.tpservice.tplog.common.TPLogType;

import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;

public class DeviceSessionThread extends Thread 
{
	/**
	 * Slots are fetched once in the constructor; every buffer is checked against each of these
	 * machines in the fixed order key gen, MQTT, login, DS, query.
	 */
	public KeyGenContext  keyGenState   = null;
	public LoginContext   loginState    = null;
	public RunDsMachine   dsState       = null;
	public QueryMachine   queryState    = null;
	public MqttMachine mqttLoginState = null;
	public Handler handler              = null;
	/**
	 * Read only by run() through poll(); nothing in this class adds to it, so other code must fill
	 * it.
	 */
	public LinkedBlockingQueue<byte[]> dataQueue;
	/**
	 * One reply object reused by several states; each state calls reset() before feeding so fields
	 * from an earlier parse do not carry over.
	 */
	public AuthInfo keyGenResponse      = null;
	public int serviceType              = 0;
	public PacketCodec packetCodec      = null;
	/**
	 * 225 bytes: a framed packet has a 6-byte header, and GGA input longer than 218 bytes (225 -
	 * 7) is rejected, so the largest packet is 224 bytes.
	 */
	public byte[] sendBuffer            = new byte[255  - 30];
	/**
	 * Holds the last valid GGA; when a new record fails validation, the cached one is used instead
	 * if it is still fresh.
	 */
	public ExpiringBytes ggaCache       = null;
	public NmeaInfo configMessage       = null;
	public RawBytes ggaMessage          = null;
	public SocketClient socket          = null;
	public DeviceInfo keyGenMessage     = null;
	/**
	 * Shared reader whose parser field is swapped before each feed; feed returns 0 when a complete
	 * record was parsed into the target object.
	 */
	public FrameReader responseParser   = null;
	public CommandParser signRequest       = null;
	public HeaderRecordParser passwordRequest = null;
	public SentenceParser baseMsgParser = null;
	public BinaryFrameParser cpubkeyRequest = null;
	public CsvRecordParser  sha256Request = null;
	
	/**
	 * Casts each slot to its machine type, so the TaskManager must already hold slots of those
	 * types for the five MainControlState keys.
	 */
	public DeviceSessionThread(SocketClient socket, PacketCodec packetCodec,
			Handler handler, int serviceType) 
	{
		TaskManager stateDrivenWrapper = TPSdkContext.getInstance().getStateDrivenWrapper();
		keyGenState = (KeyGenContext) stateDrivenWrapper.getStateSlot(MainControlState.STATE_MAIN_CONTROL_KEYGEN);
		loginState  = (LoginContext) stateDrivenWrapper.getStateSlot(MainControlState.STATE_MAIN_CONTROL_LOGIN);		
		queryState  = (QueryMachine) stateDrivenWrapper.getStateSlot(MainControlState.STATE_MAIN_CONTROL_QUERY);
		dsState     = (RunDsMachine) stateDrivenWrapper.getStateSlot(MainControlState.STATE_MAIN_CONTROL_RUN_DS);
		mqttLoginState = (MqttMachine) stateDrivenWrapper.getStateSlot(MainControlState.STATE_MAIN_CONTROL_MQTT_LOGIN);		
		dataQueue = new LinkedBlockingQueue<>();
		this.serviceType = serviceType;
		this.packetCodec = packetCodec;
		this.socket      = socket;
		this.ggaCache = new ExpiringBytes();

		this.responseParser   = new FrameReader();
		this.signRequest      = new CommandParser();
		this.baseMsgParser    = new SentenceParser();
		this.cpubkeyRequest   = new BinaryFrameParser();
		this.sha256Request    = new CsvRecordParser();
		this.passwordRequest  = new HeaderRecordParser();
		this.configMessage    = new NmeaInfo();
		this.ggaMessage       = new RawBytes();
		this.keyGenResponse   = new AuthInfo();
		this.keyGenMessage    = new DeviceInfo();		
		this.handler = handler;
	}
	
	@Override
	public void run() 
	{
		// Runs until the thread is interrupted or the global running flag is cleared; both are
		// checked only between buffers.
		while (!this.isInterrupted() && TPConfig.isTaskRunning)
		{
			byte[] buf = null;
			if (dataQueue == null)
			{
				ThreadUtil.sleep(20);
				continue;
			}
			// poll() does not block, so the 20 ms sleep on an empty queue keeps the loop from
			// spinning.
			buf = dataQueue.poll();
			if (buf == null) 
			{
				ThreadUtil.sleep(20);
				continue;
			}
			
			// Every buffer is logged and passed to the rules wrapper before any state machine
			// parses it.
			LogUtil2.postMessage(4, TPLogType.convertToValue(TPLogType.TPLOG_TYPE_DEVICE), buf.length, buf);
			TPRulesWrapper rules = TPSdkContext.getInstance().getRulesWrapper();
			if (rules != null) 
			{
				rules.processDataStream(TPLogType.TPLOG_TYPE_DEVICE, buf, buf.length);
			}
			StateSlot keyGenStateSlot = keyGenState;
			KeyGenState curState = null;
			// The state is read once under the slot's lock; the switch acts on this snapshot even
			// if another thread changes the slot meanwhile.
			synchronized (keyGenStateSlot) 
			{
				curState = (KeyGenState) keyGenStateSlot.current;
			}
			switch (curState) 
			{
				// Waits for the product number, serial number and effuse id; these fields are
				// cleared first so a failed parse leaves no stale values, and on success they are
				// copied into the SDK device info.
				case STATE_KEY_GEN_GET_BASE_MSG: 
				{
					curState.name();
					// Before the timeout, a buffer that does not parse leaves the state unchanged,
					// and the loop waits for the next buffer.
					if (!keyGenState.isTimedOut())
					{
						keyGenMessage.productNumber = "";
						keyGenMessage.serialNumber  = "";
						keyGenMessage.effuseId      = "";
						keyGenMessage.publicKey     = "";
						keyGenMessage.shaValue      = null;
						responseParser.parser = passwordRequest;
						if (responseParser.feed(buf, keyGenMessage) == 0) 
						{
							TPSdkContext.getInstance().getDeviceInfo().productNumber = keyGenMessage.productNumber;
							TPSdkContext.getInstance().getDeviceInfo().serialNumber =  keyGenMessage.serialNumber;
							TPSdkContext.getInstance().getDeviceInfo().effuseId =  keyGenMessage.effuseId;
							keyGenState.setCurrent(KeyGenState.STATE_KEY_GEN_GET_BASE_MSG_SUCCESS);
						}
					}
					else 
					{
						// After the timeout, error code 6012 ends the attempt once over the limit;
						// otherwise the count increments and the state returns to START.
						if(keyGenState.isOverLimit()) 
						{	
							LogUtil2.log(this, "Maximum number of attempts exceeded！");
							keyGenState.errorCode = 6012;
							keyGenState.setCurrent(KeyGenState.STATE_KEY_GEN_GET_BASE_MSG_ERROR);
						}else{
							keyGenState.incrementCount();	
							keyGenState.setCurrent(KeyGenState.STATE_KEY_GEN_START);
						}	
					}
					break;
				}
				// A reply whose data length is exactly 160 means a secret key is present; any
				// other parsed length means there is none.
				case STATE_KEY_GEN_VERIFY_SECRET_KEY:
				{
					curState.name();
					if (!keyGenState.isTimedOut()) 
					{
						this.keyGenResponse.reset();
						responseParser.parser = sha256Request;
						if (responseParser.feed(buf, this.keyGenResponse) == 0)
						{
							if(this.keyGenResponse.dataLen == 160) 
							{
								keyGenState.setCurrent(KeyGenState.STATE_KEY_GEN_HAS_SECRET_KEY);
							}
							else 
							{			
								keyGenState.setCurrent(KeyGenState.STATE_KEY_GEN_NO_SECRET_KEY);
							}
						}	
					}
					else 
					{
						if(keyGenState.isOverLimit()) 
						{	
							LogUtil2.log(this, "Maximum number of attempts exceeded！");
							keyGenState.errorCode = 6012;
							keyGenState.setCurrent(KeyGenState.STATE_KEY_GEN_VERIFY_SECRET_KEY_ERROR);
						}
						else 
						{
							keyGenState.incrementCount();
							keyGenState.setCurrent(KeyGenState.STATE_KEY_GEN_GET_BASE_MSG_SUCCESS);
						}
					}
					break;
				}
				// A new CertBytes object per buffer holds the parsed data, which is handed on
				// through extra.
				case STATE_KEY_GEN_GET_CPUBKEY:
				{
					curState.name();
					if (!keyGenState.isTimedOut()) 
					{
						CertBytes keyBuf = new CertBytes();
						responseParser.parser = cpubkeyRequest;
						if (responseParser.feed(buf, keyBuf) == 0) 
						{
							keyGenState.extra = keyBuf.data;
							keyGenState.setCurrent(KeyGenState.STATE_KEY_GEN_GET_CPUBKEY_SUCCESS);
						}
					}						
					else	
					{
						if(keyGenState.isOverLimit()) 
						{	
							LogUtil2.log(this, "Maximum number of attempts exceeded！");
							keyGenState.errorCode = 6012;
							keyGenState.setCurrent(KeyGenState.STATE_KEY_GEN_GET_CPUBKEY_ERROR);
						}else{
							keyGenState.incrementCount();
							// no public key returned in time: treat the secret key as not yet written
							keyGenState.setCurrent(KeyGenState.STATE_KEY_GEN_NO_SECRET_KEY);
						}	
					}
					break;
				}
				// Expects the hex of a 32-byte digest: 256/8*2 = 64 characters, decoded by fromHex
				// into 32 bytes stored in extra. A reply of any other length leaves the state as
				// is until the timeout.
				case STATE_KEY_GEN_GET_TIMEMARK_SHA256:
				{
					curState.name();
					if (!keyGenState.isTimedOut()) 
					{		
						this.keyGenResponse.reset();		
						responseParser.parser = sha256Request;
						if (responseParser.feed(buf, keyGenResponse) == 0) 
						{
							if (this.keyGenResponse.dataLen == 256/8*2) 
							{
								byte[] signature = HexUtils.fromHex(keyGenResponse.hexData);								
								keyGenState.extra = signature;
								keyGenState.setCurrent(KeyGenState.STATE_KEY_GEN_GET_TIMEMARK_SHA256_SUCCESS);
							}
						}
					}
					else 
					{
						if(keyGenState.isOverLimit()) 
						{	
							LogUtil2.log(this, "Maximum number of attempts exceeded！");
							keyGenState.errorCode = 6012;
							keyGenState.setCurrent(KeyGenState.STATE_KEY_GEN_GET_TIMEMARK_SHA256_ERROR);
						}
						else 
						{						
							keyGenState.incrementCount();
							// On timeout this state steps back to GET_CPUBKEY_SUCCESS, the state
							// that precedes it.
							keyGenState.setCurrent(KeyGenState.STATE_KEY_GEN_GET_CPUBKEY_SUCCESS);
						}
					}
					break;
				}
				// The three config states share signRequest and configMessage and judge success
				// only by the feed result; on timeout each steps back to the success state of the
				// step before it.
				case STATE_KEY_GEN_CONFIG_SPUBKEY:{
					curState.name();
					if (!keyGenState.isTimedOut()) 
					{
						responseParser.parser = signRequest;
						if (responseParser.feed(buf, configMessage) == 0)
						{
							keyGenState.setCurrent(KeyGenState.STATE_KEY_GEN_CONFIG_SPUBKEY_SUCCESS);
						}	
					}
					else 
					{	
						if(keyGenState.isOverLimit()) 
						{	
							LogUtil2.log(this, "Maximum number of attempts exceeded！");
							keyGenState.errorCode = 6012;
							keyGenState.setCurrent(KeyGenState.STATE_KEY_GEN_CONFIG_SPUBKEY_ERROR);
						}
						else 
						{
							keyGenState.incrementCount();
							// SPUBKEY steps back to CLOUD_RESPONSE_SUCCESS; TPMAC and ENCPRIKEY
							// below step back to SPUBKEY_SUCCESS and TPMAC_SUCCESS.
							keyGenState.setCurrent(KeyGenState.STATE_KEY_GEN_CLOUD_RESPONSE_SUCCESS);
						}	
					}
					break;
				}
				case STATE_KEY_GEN_CONFIG_TPMAC:{
					curState.name();
					if (!keyGenState.isTimedOut()) 
					{
						responseParser.parser = signRequest;
						if (responseParser.feed(buf, configMessage) == 0)
						{
							keyGenState.setCurrent(KeyGenState.STATE_KEY_GEN_CONFIG_TPMAC_SUCCESS);
						}	
					}
					else 
					{	
						if(keyGenState.isOverLimit()) 
						{	
							LogUtil2.log(this, "Maximum number of attempts exceeded！");
							keyGenState.errorCode = 6012;
							keyGenState.setCurrent(KeyGenState.STATE_KEY_GEN_CONFIG_TPMAC_ERROR);
						}
						else 
						{
							keyGenState.incrementCount();
							keyGenState.setCurrent(KeyGenState.STATE_KEY_GEN_CONFIG_SPUBKEY_SUCCESS);
						}	
					}
					break;
				}
				case STATE_KEY_GEN_CONFIG_ENCPRIKEY:{
					curState.name();
					if (!keyGenState.isTimedOut()) 
					{
						responseParser.parser = signRequest;
						if (responseParser.feed(buf, configMessage) == 0)
						{
							keyGenState.setCurrent(KeyGenState.STATE_KEY_GEN_CONFIG_ENCPRIKEY_SUCCESS);
						}	
					}
					else 
					{	
						if(keyGenState.isOverLimit()) 
						{	
							LogUtil2.log(this, "Maximum number of attempts exceeded！");
							keyGenState.errorCode = 6012;
							keyGenState.setCurrent(KeyGenState.STATE_KEY_GEN_CONFIG_ENCPRIKEY_ERROR);
						}
						else 
						{
							keyGenState.incrementCount();
							keyGenState.setCurrent(KeyGenState.STATE_KEY_GEN_CONFIG_TPMAC_SUCCESS);
						}
					}
					break;
				}
			}
			
			StateSlot mqttLoginStateSlot = mqttLoginState;
			MqttState mqttState = null;
			synchronized (mqttLoginStateSlot) 
			{
				mqttState = (MqttState) mqttLoginStateSlot.current;
			}
			switch (mqttState) 
			{
				case STATE_MQTT_GET_LOGIN_PASSWORD:
				{
					mqttState.name();
					if (!mqttLoginState.isTimedOut())
					{
						this.keyGenResponse.reset();
						responseParser.parser = sha256Request;
						if (responseParser.feed(buf, this.keyGenResponse) == 0)
						{
							// A password shorter than 64 characters is an error; otherwise the hex
							// string is passed on in extra.
							if (this.keyGenResponse.dataLen < 64) 
							{
								mqttLoginState.setCurrent(MqttState.STATE_MQTT_GET_LOGIN_PASSWORD_ERROR);
							}
							else 
							{
								mqttLoginState.extra = this.keyGenResponse.hexData;
								mqttLoginState.setCurrent(MqttState.STATE_MQTT_GET_LOGIN_PASSWORD_SUCCESS);
							}
						}
					}
					else 
					{
						if(mqttLoginState.isOverLimit()) 
						{	
							LogUtil2.log(this, "Maximum number of attempts exceeded！");
							mqttLoginState.errorCode = 6012;
							mqttLoginState.setCurrent(MqttState.STATE_MQTT_GET_LOGIN_PASSWORD_ERROR);
						}
						else 
						{
							mqttLoginState.incrementCount();
							mqttLoginState.setCurrent(MqttState.STATE_MQTT_START);
						}
					}
					break;
				}
				default:
					break;
			}
			
			StateSlot loginStateSlot = loginState;
			LoginState loginIntState = null;
			synchronized (loginStateSlot) 
			{
				loginIntState = (LoginState) loginStateSlot.current;
			}
			switch (loginIntState) 
			{
				// This state has no timeout check, so it keeps waiting until a valid GGA is
				// parsed. An invalid record sends what=1 with TP_GGA_INVALID_ERROR to the handler.
				case STATE_LOGIN_WAIT_VALID_GGA: 
				{
					
					if (ggaMessage.data != null) ggaMessage.data = null;
					responseParser.parser = baseMsgParser;
					
					byte[] gga    = null;
					if (responseParser.feed(buf, ggaMessage) == 0)
					{
						gga = ggaMessage.data;
						if (!RecordValidator.isValid(gga))
						{
							Message msg = Message.obtain();
							msg.what = 1;
							msg.arg1 = TPStateCode.TP_GGA_INVALID_ERROR;
							msg.obj = null;	
							this.handler.sendMessage(msg);
							if (ggaCache.isFresh()) 
								gga = ggaCache.getData();	
							else	
								gga = null;
						}
						else 
						{
							ggaCache.store(gga);
						}
						// The check is repeated because gga may now be the cached record or null;
						// only a valid record moves login to GGA_ALREADY_VALID.
						if (RecordValidator.isValid(gga)) 
						{
							loginState.setCurrent(LoginState.STATE_LOGIN_GGA_ALREADY_VALID);
						}	
					}
				}
				break;
				// The parsed hex string is passed to the login machine in extra; on timeout the
				// state returns to CONSTRUCT_PARAMS until the limit is reached.
				case STATE_LOGIN_BY_PRIVATE_FOR_SHA256_RESPONSE:
				{
					if (!loginState.isTimedOut()) 
					{			
						this.keyGenResponse.reset();
						responseParser.parser = sha256Request;
						if (responseParser.feed(buf, this.keyGenResponse) == 0) 
						{				
							loginState.extra = this.keyGenResponse.hexData;
							loginState.setCurrent(LoginState.STATE_LOGIN_BY_PRIVATE_FOR_SHA256_RESPONSE_SUCCESS);
						}
					}
					else 
					{
						if(loginState.isOverLimit()) 
						{	
							LogUtil2.log(this, "Maximum number of attempts exceeded！");
							loginState.errorCode = TPStateCode.TP_SDK_KEY_DECODE_DEVICE_TIME_OUT;
							loginState.setCurrent(LoginState.STATE_LOGIN_ERROR);
						}
						else 
						{
							loginState.incrementCount();
							loginState.setCurrent(LoginState.STATE_LOGIN_BY_PRIVATE_FOR_CONSTRUCT_PARAMS);
						}							
					}
					break;
				}
				default:
					break;
			}		
			
			StateSlot dsStateSlot = dsState;
			DSState dsIntState = null;
			synchronized (dsStateSlot) 
			{
				dsIntState = (DSState) dsStateSlot.current;
			}
			switch (dsIntState) 
			{
				// Uses the same GGA validation and cache fallback as the login wait state, then
				// sends the record.
				case STATE_DS_START:
					
					if (ggaMessage.data != null) ggaMessage.data = null;
					responseParser.parser = baseMsgParser;
					byte[] gga = null;					
					// A buffer that does not parse as a GGA record ends DS handling for this
					// buffer.
					if (responseParser.feed(buf, ggaMessage) != 0)
					{
						break;
					}
					gga = ggaMessage.data;
					if (!RecordValidator.isValid(gga))
					{
						Message msg = Message.obtain();
						msg.what = 1;
						msg.arg1 = TPStateCode.TP_GGA_INVALID_ERROR;
						msg.obj = null;	
						this.handler.sendMessage(msg);
						if (ggaCache.isFresh()) 
							gga = ggaCache.getData();	
						else	
							gga = null;
					}
					else 
					{
						ggaCache.store(gga);
					}					
					
					if (RecordValidator.isValid(gga)) {
						int ret = 0;
						// NTRIP service writes the GGA bytes unchanged; other service types wrap
						// them in a framed packet.
						if(this.serviceType == TPConfig.ServiceType.TP_SERVICE_NTRIP) {
							ret = socket.write(gga, gga.length);
						}else{	
							// Zeroing keeps bytes from a longer earlier packet out of this one and
							// leaves header bytes 1 and 3 at 0.
							Arrays.fill(this.sendBuffer, (byte) 0);
							PacketCodec codec = this.packetCodec;
							byte[] packet = this.sendBuffer;
							if (gga != null && packet != null)
							{
								int length = gga.length;
								if (length > packet.length - 7)
								{
									ret = -1;
								}
								else
								{
									// header: 0x7E, message type, payload length; then the GGA XORed with the key
									HexUtils.writeBits(packet, 0, 8, 126);
									// The message type goes in byte 2 (bit 16), the length in
									// bytes 4 and 5, and the payload from byte 6 (bit 48).
									HexUtils.writeBits(packet, 16, 8, TPConfig.MsgType.MSGTYPE_NRTK);
									// The key is cached in the device info and computed once by
									// hashing the login user name; indexing modulo 32 needs a key
									// of at least 32 bytes.
									byte[] key = TPSdkContext.getInstance().getDeviceInfo().shaValue;
									if (key == null)
									{
										key = codec.hasher.hash(codec.loginParams.getUser().getBytes());
										TPSdkContext.getInstance().getDeviceInfo().shaValue = key;
									}
									int bitPos = 48;
									for (int n = 0; n < length; n++)
									{
										HexUtils.writeBits(packet, bitPos, 8, (byte) (gga[n] ^ key[n % 32]));
										bitPos += 8;
									}
									// For example, an 80-byte GGA ends at bitPos 48 + 640 = 688,
									// so ret is 86 and the payload length is 80: byte 4 is 0x50
									// and byte 5 is 0, low byte first.
									ret = bitPos / 8;
									int payloadLength = ret - 6;
									HexUtils.writeBits(packet, 32, 8, payloadLength & 0xff);
									HexUtils.writeBits(packet, 40, 8, payloadLength >> 8 & 0xff);
								}
							}
							else
							{
								ret = 0;
							}
							// A ret of -1 from an oversized GGA skips the write but still counts
							// as a failure below.
							if(ret > 0) {
								ret = socket.write(this.sendBuffer, ret);
							}
						}
											
						// socket.write() must return 0 for success. Any other value stops DS and
						// schedules the login machine as an always-stay task and the run DS
						// machine as a common task.
						if (ret != 0) { // sending error
							dsState.setCurrent(DSState.STATE_DS_STOP);
							
							TaskManager wrapper = TPSdkContext.getInstance().getStateDrivenWrapper();
							if (wrapper != null) 
							{
								StateInfo si = new StateInfo();
								StateInfo runDSStateInfo = new StateInfo();
								si.state = MainControlState.STATE_MAIN_CONTROL_LOGIN;
								wrapper.schedule(3, TPTaskLevel.TP_TASK_ALWAYS_STAY, si);
								runDSStateInfo.state = MainControlState.STATE_MAIN_CONTROL_RUN_DS;
								wrapper.schedule(3, TPTaskLevel.TP_TASK_COMMON, runDSStateInfo);
							}
						}
					}
					
					break;				
				default:
					break;
			}
			
			// The query state is read through getCurrent() rather than under the slot lock used
			// above.
			QueryState queryIntState = (QueryState) queryState.getCurrent();
			switch (queryIntState) 
			{
				case STATE_QUERY_PARAMS_SIGN:
				{
					if (!queryState.isTimedOut()) 
					{
						this.keyGenResponse.reset();
						responseParser.parser = sha256Request;
						if (responseParser.feed(buf, this.keyGenResponse) == 0)
						{
							// Only a 160-length reply is accepted; any other length gives
							// TP_SDK_KEY_MISCONFIG_ERROR.
							if (this.keyGenResponse.dataLen != 160) 
							{
								queryState.errorCode = TPStateCode.TP_SDK_KEY_MISCONFIG_ERROR;
								queryState.setCurrent(QueryState.STATE_QUERY_PARAMS_SIGN_ERROR);
							}
							else 
							{
								// extra holds the same AuthInfo instance that later states in this
								// loop reset and refill.
								queryState.extra = this.keyGenResponse;
								queryState.setCurrent(QueryState.STATE_QUERY_PARAMS_SIGN_SUCCESS);
							}
						}
					}
					else 
					{
						if(queryState.isOverLimit()) 
						{	
							LogUtil2.log(this, "Maximum number of attempts exceeded！");
							queryState.errorCode = TPStateCode.TP_SDK_KEY_DECODE_DEVICE_TIME_OUT;
							queryState.setCurrent(QueryState.STATE_QUERY_PARAMS_SIGN_ERROR);
						}else
						{
							// On timeout the query returns to START and the count increments,
							// until the limit yields the error state with
							// TP_SDK_KEY_DECODE_DEVICE_TIME_OUT.
							queryState.incrementCount();
							queryState.setCurrent(QueryState.STATE_QUERY_START);
						}
					}
					break;
				}
			
				default:
					break;
			}
		}
		
	}

}
