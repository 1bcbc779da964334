/*
 * Holds the login parameters, Android context and a Handler for an MQTT session, and turns
 * incoming MQTT messages into Handler messages. The inner callback scans each payload for the
 * first '~' frame and reads its response type and size. It decodes the JSON body into a license,
 * account or service response and converts it with ResponseConverter where needed. It then posts
 * either an error message (what 3) or a result message (what 2). Nothing is posted until
 * setHandler supplies a handler, and getInstance keeps one shared instance.
 */
package app.mqtt;

import app.util.HexUtils;
import app.util.LogUtil2;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;
import com.tp.tpservice.common.LoginParams;
import com.tp.tpservice.common.MqttAccountResponse;
import com.tp.tpservice.common.MqttLicenseResponse;
import com.tp.tpservice.common.MqttServiceResponse;
import com.tp.tpservice.common.TPConfig;
import com.tp.tpservice.common.TPLicenseInfo;
import com.tp.tpservice.common.TPQuery;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public class MqttManager {
    public String tag;
    public MqttClient client;

    public static MqttManager instance;
    public Context context;
    public LoginParams loginParams;// 登录入参
    public Handler handler;
    public int state;
    public int loginType;
    public String clientId;
    public int waitTime;

    public MqttManager(Context context, LoginParams loginParams, int loginType) {
        this.tag = "";
        this.handler = null;
        this.state = 0;
        this.context = context;
        this.loginParams = loginParams;
        this.loginType = loginType;
    }

    /**
     * Only the first call builds the instance; later calls return it and ignore their arguments.
     */
    public static MqttManager getInstance(Context context, LoginParams loginParams, int loginType) {
        if (null == instance) {
            instance = new MqttManager(context, loginParams, loginType);
            synchronized (Object.class) {
                if (null != instance) {
                    return instance;
                }
            }
            return null;
        }
        return instance;
    }

    // 为MQTT设置参数
    public MqttConnectOptions connectOptions;

    /**
     * Must be called before messages arrive, because messageArrived drops every message while the
     * handler is null.
     */
    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public class MqttCallback2 implements MqttCallbackExtended {
        @Override
        public void connectionLost(Throwable cause) {
            // Logs the message of the nested cause if there is one, and otherwise the throwable's
            // own message.
            LogUtil2.log(this, "mqtt disconnect ： " + (cause.getCause() != null ? cause.getCause().getMessage() : cause.getMessage()));
        }

        @Override
        public void messageArrived(String topic, MqttMessage message) {
            // 业务回调处理
            byte[] payload;
            try {
                byte startFlag = '~';
                if (handler != null) {
                    payload = message.getPayload();
                    if (payload == null) {
                        return;
                    }
                    byte[] dst;

                    // bits stays equal to pos × 8, since it grows by 8 for each byte that isn't
                    // the flag, so readBits at 16 + bits reads byte pos + 2.
                    int bits = 0;
                    int index = 0;
                    byte[] buffer = payload;
                    int count = payload.length;

                    for (int pos = 0; pos < count; ++pos) {
                        byte b = buffer[pos];
                        if (b == startFlag) {
                            // A frame needs 8 header bytes starting at the flag; if fewer remain,
                            // processing ends with nothing posted.
                            if (count - pos < 8) {
                                return;
                            }
                            // Type and size are 16-bit little-endian values taken from bytes
                            // pos+2..pos+3 and pos+4..pos+5.
                            int responseType = HexUtils.readBits(buffer, 16 + bits, 8) | HexUtils.readBits(buffer, 24 + bits, 8) << 8;
                            int data_size = HexUtils.readBits(buffer, 32 + bits, 8) | HexUtils.readBits(buffer, 40 + bits, 8) << 8;
                            // The size counts from byte pos+6, but the body starts at pos+8, hence
                            // the minus 2. Example: a flag at 0 with size 18 gives a 16-byte body
                            // in bytes 8–23, which needs at least 24 bytes in the message.
                            data_size -= 2;
                            bits += 64;
                            index = bits / 8;
                            // A negative or overlong body ends processing silently.
                            if (data_size < 0 || data_size > count - index) {
                                return;
                            }
                            dst = new byte[data_size];
                            System.arraycopy(buffer, index, dst, 0, data_size);
                            String payloadStr = new String(dst);
                            MqttLicenseResponse licenseResponse;
                            Object mqttError = null;
                            MqttAccountResponse accountResponse;
                            MqttServiceResponse serviceResponse;
                            int errorCode = 0;

                            int action = 0;
                            String msg = "";
                            // An unmatched type leaves action 0, errorCode 0 and a null object,
                            // and that is still posted as what 2.
                            if (responseType == TPConfig.MsgType.MSGTYPE_MQTT_LICENSE_RESPONSE) {
                                action = TPQuery.convertToValue(TPQuery.GET_LICENSE_ALG);
                                licenseResponse = JSON.parseObject(dst, MqttLicenseResponse.class,
                                        Feature.SupportNonPublicField);

                                // 参数转换
                                TPLicenseInfo licenseInfo = new TPLicenseInfo();
                                MqttLicenseResponse.DataBean data = licenseResponse.getData();
                                // If there is no data, an empty TPLicenseInfo is sent; if there is
                                // data but no license, the object stays null.
                                if (data != null) {
                                    MqttLicenseResponse.DataBean.LicenseBean license = data.getLicense();
                                    if (license != null) {
                                        licenseInfo.setActive(license.getActive());
                                        licenseInfo.setActive_time(license.getActive_time());
                                        licenseInfo.setExp_time(license.getExp_time());
                                        licenseInfo.setAlg_arr(license.getAlg_arr());
                                        licenseInfo.setUse_stat(license.getUse_stat());
                                        mqttError = licenseInfo;
                                    }
                                } else {
                                    mqttError = licenseInfo;
                                }
                                errorCode = licenseResponse.getCode();
                                msg = licenseResponse.getMsg();
                            } else if (responseType == TPConfig.MsgType.MSGTYPE_MQTT_ACCOUNT_RESPONSE) {
                                action = TPQuery.convertToValue(TPQuery.GET_ACCOUND_INFO);
                                accountResponse = JSON.parseObject(dst, MqttAccountResponse.class,
                                        Feature.SupportNonPublicField);
                                mqttError = ResponseConverter.toAccountInfo(accountResponse);
                                errorCode = accountResponse.getCode();
                                msg = accountResponse.getMsg();
                            } else if (responseType == TPConfig.MsgType.MSGTYPE_MQTT_SERVICE_RESPONSE) {
                                action = TPQuery.convertToValue(TPQuery.GET_SERVICES_INFO);
                                serviceResponse = JSON.parseObject(dst, MqttServiceResponse.class,
                                        Feature.SupportNonPublicField);
                                mqttError = ResponseConverter.toServiceInfo(serviceResponse);
                                errorCode = serviceResponse.getCode();
                                msg = serviceResponse.getMsg();
                            }

                            Message handlerMessage;
                            // A nonzero code posts what 3 with the code in arg1 and the server
                            // text in obj. Otherwise what 2 carries the query action in arg1 and
                            // the converted info in obj.
                            if (errorCode != 0) {
                                handlerMessage = Message.obtain();
                                handlerMessage.what = 3;
                                handlerMessage.arg1 = errorCode;
                                handlerMessage.obj = msg;
                                handler.sendMessage(handlerMessage);
                            } else {
                                handlerMessage = Message.obtain();
                                handlerMessage.what = 2;
                                handlerMessage.arg1 = action;
                                handlerMessage.obj = mqttError;
                                handler.sendMessage(handlerMessage);
                            }
                            // Only the first frame is handled; any later frames in the same
                            // message are ignored.
                            break;
                        }

                        bits += 8;
                    }
                }
            } catch (Exception e) {
                // If parsing or conversion throws, the exception is printed and nothing is posted
                // for that message.
                e.printStackTrace();
            }
        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken token) {
        }

        @Override
        public void connectComplete(boolean reconnect, String serverURI) {
        }
    }


}
