/*
 * Exposes the SDK's public entry points around one CloudThread. TPSdk_init checks the login
 * parameters, fills defaults in place, picks the service type from the user name and builds the
 * thread without starting it. The listener setters attach callbacks to that thread. Setting the
 * RTCM listener or issuing a query builds a TPTaskProcessCommon whose ordered MainControlState
 * steps and final state describe the work, queues it and calls startAll when
 * TPConfig.isTaskRunning is false. TPSdk_init must run first; TPSdk_stop tears down the threads,
 * MQTT client and shared context so init can run again.
 */
package com.tp.tpservice;

import machine.TaskManager;

import app.query.QueryRequest;

import app.mqtt.MqttManager;

import app.device.protocol.CloudWorker;
import app.device.protocol.CloudThread;
import app.device.protocol.DeviceSessionThread;

import app.util.LogUtil2;

import android.content.Context;
import android.text.TextUtils;

import com.tp.tpservice.common.LoginParams;
import com.tp.tpservice.common.TPAuthType;
import com.tp.tpservice.common.TPConfig;
import com.tp.tpservice.common.TPDeviceInfo;
import com.tp.tpservice.common.TPLogger;
import com.tp.tpservice.common.TPQuery;
import com.tp.tpservice.common.TPSdkContext;
import com.tp.tpservice.common.TPStateCode;
import com.tp.tpservice.common.TPTaskProcessCommon;
import com.tp.tpservice.decoder.device.TPDeviceSerialPortListener;
import com.tp.tpservice.machine.state.MainControlState;
import com.tp.tpservice.mqtt.TPQueryListener;
import com.tp.tpservice.service.TPServiceRtcmListener;
import com.tp.tpservice.tplog.TPRulesWrapper;
import com.tp.tpservice.tplog.common.TPLogType;
import com.tp.tpservice.utils.OnLogStreamDataListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;

/**
 * TP SDK 接口对外的总类
 */
public class TPService {
    /**
     * Set only by TPSdk_init and cleared by TPSdk_stop. Non-null means the SDK is initialized, and
     * while it is set a second init returns TP_SDK_HAS_INIT.
     */
    public CloudThread controlThread = null;
    public TPServiceRtcmListener rtcmListener;
    public TPQueryListener queryListener = null;
    /**
     * Derived in TPSdk_init from the user name and reset to unknown by TPSdk_stop. The RTCM setup
     * and the query branches depend on it.
     */
    public int serviceType = TPConfig.ServiceType.TP_SERVICE_UNKNOWN;
    public LoginParams loginParams = null;
    /**
     * Serializes TPSdk_sendCustomDataToSDK, so the log posting and rule processing of one buffer
     * finish before another caller's buffer starts.
     */
    public Object syncLock = new Object();

    /**
     * 初始化TP SDK
     *
     * @param context     android环境下的上下文
     * @param loginParams 登录服务器的参数
     * @return 成功 = 0 ; 参数错误 = 6301 ;
     */
    public int TPSdk_init(Context context, LoginParams loginParams) {
        // This runs before the argument check, so a repeated init with bad arguments still reports
        // already initialized.
        if (controlThread != null) {
            return TPStateCode.TP_SDK_HAS_INIT;
        }

        if (context == null || loginParams == null) {
            LogUtil2.log(this, "params error！");
            return TPStateCode.TP_SDK_PARAMS_ILLEGAL;
        }

        // The caller's object is kept and changed in place. The missing fields below are filled
        // with defaults on that same object.
        this.loginParams = loginParams;
        String user = loginParams.getUser();
        String pwd = loginParams.getPwd();
        String device_id = loginParams.getDeviceID();
        String mount_point = loginParams.getMountPoint();
        String host = loginParams.getHost();
        TPAuthType authType = loginParams.getAuthType();
        TPLogger tp_logger_level = loginParams.getLoggerLevel();

        // A null user becomes the literal "NULL", so the prefix test below gets a non-null value.
        // "NULL" does not start with nrp, so such an account counts as private.
        if (user == null) {
            loginParams.setUser("NULL");
        }
        if (pwd == null) {
            loginParams.setPwd("NULL");
        }
        if (device_id == null) {
            loginParams.setDeviceID("NULL");
        }
        // Mount point and host get fixed defaults when absent.
        if (mount_point == null) {
            loginParams.setMountPoint("RTCM33GRCEJ");
        }
        if (host == null) {
            loginParams.setHost("caster.service.example");
        }
        // Without an auth type or logger level, the defaults are the cloud chip auth and a closed
        // logger.
        if (authType == null) {
            loginParams.setAuthType(TPAuthType.TP_CLOUD_CHIP_CC);
        }
        if (tp_logger_level == null) {
            loginParams.setLoggerLevel(TPLogger.TP_LOGGER_CLOSE);
        }


        // 用户名以nrp开头的为NTRIP账号，其余为私有账号
        this.serviceType = this.loginParams == null ? TPConfig.ServiceType.TP_SERVICE_UNKNOWN
                : (this.loginParams.getUser().startsWith("nrp")) ? TPConfig.ServiceType.TP_SERVICE_NTRIP : (TPConfig.ServiceType.TP_SERVICE_PRIVATE);
        // Example: user "nrp123" gives NTRIP and user "abc" gives private.
        if (this.serviceType == TPConfig.ServiceType.TP_SERVICE_UNKNOWN) {
            LogUtil2.log(this, "Unsupported account type！");
            return TPStateCode.TP_SDK_ACCOUNT_TYPE_ERROR;
        }

        // The logger level is published globally through TPConfig after the defaults are filled
        // in.
        TPConfig.tpLoggerLevel = loginParams.getLoggerLevel();
        int blockTime = loginParams.getBlockTime();
        int freq = loginParams.getFreq();
        // Block time must be at least the frequency: blockTime 3 with freq 5 is rejected before
        // any thread exists. The check comes before the zero default, so blockTime 0 with freq 1
        // is rejected, while 0 with freq 0 passes and becomes 5.
        if (blockTime < freq) {
            return TPStateCode.TP_SDK_BLOCKTIME_LESS_FREQ;
        }
        if (blockTime <= 0) {
            loginParams.setBlockTime(5);
        }
        // The thread is only named here. It is started later by startAll from the RTCM setter or a
        // query.
        this.controlThread = new CloudThread(context, loginParams);
        this.controlThread.setName("ControlThread");

        return 0;
    }

    /**
     * 设置回调函数用于查询服务器返回信息
     *
     * @param listener 回调函数
     * @return 函数执行的错误
     */
    public int TPSdk_setQueryListener(TPQueryListener listener) {
        // The listener is stored on this object before the init check. A listener set before init
        // is still used by TPSdk_query's error reports, even though this call returns not
        // initialized.
        if (listener == null) {
            LogUtil2.log(this, "The callback function is empty！");
            return TPStateCode.TP_SDK_PARAMS_ILLEGAL;
        } else {
            queryListener = listener;
        }

        if (this.controlThread == null) {
            LogUtil2.log(this, "TPSdk_setQueryListener： The sdk is not initialized！");
            return TPStateCode.TP_SDK_NOT_INIT;
        } else {
            controlThread.queryListener = listener;
        }
        return 0;
    }

    /**
     * 设置回调函数用于获取差分数据
     *
     * @param listener 回调函数
     * @return 函数执行的错误
     */
    public int TPSdk_setRtcmListener(TPServiceRtcmListener listener) {
        // As with the query listener, it is stored before the type and init checks.
        if (listener == null) {
            LogUtil2.log(this, "The callback function is empty！");
            return TPStateCode.TP_SDK_PARAMS_ILLEGAL;
        } else {
            rtcmListener = listener;
        }
        // 仅支持NTRIP/私有账号
        if (this.serviceType == TPConfig.ServiceType.TP_SERVICE_NTRIP || this.serviceType == TPConfig.ServiceType.TP_SERVICE_PRIVATE) {
            // 判断sdk是否已初始化
            if (this.controlThread == null) {
                LogUtil2.log(this, "TPSdk_setRtcmListener： The sdk is not initialized！");
                return TPStateCode.TP_SDK_NOT_INIT;
            } else {
                controlThread.rtcmListener = (listener);
            }
            // The task's necessary state list is the ordered steps the control thread walks,
            // ending at the final state RUN_DS. NTRIP and private accounts take LOGIN then RUN_DS.
            // The longer KEYGEN, MQTT_LOGIN chain belongs to the UNIICC type.
            TPTaskProcessCommon task = new TPTaskProcessCommon();
            List<MainControlState> loopState = new ArrayList<>();
            if (serviceType == TPConfig.ServiceType.TP_SERVICE_UNIICC) {
                loopState.add(MainControlState.STATE_MAIN_CONTROL_KEYGEN);
                loopState.add(MainControlState.STATE_MAIN_CONTROL_MQTT_LOGIN);
                loopState.add(MainControlState.STATE_MAIN_CONTROL_LOGIN);
                loopState.add(MainControlState.STATE_MAIN_CONTROL_RUN_DS);
                task.setFinallyState(MainControlState.STATE_MAIN_CONTROL_RUN_DS);
            } else {
                loopState.add(MainControlState.STATE_MAIN_CONTROL_LOGIN);
                loopState.add(MainControlState.STATE_MAIN_CONTROL_RUN_DS);
                task.setFinallyState(MainControlState.STATE_MAIN_CONTROL_RUN_DS);
            }
            task.setNecessaryStateList(loopState);
            // The task is queued before the workers are started.
            controlThread.addTasks(task);
            boolean isTaskRunning;
            // The flag is read under controlThread.lock. startAll runs only while no task is
            // running, and TPSdk_stop sets the flag false. A nonzero startAll result is only
            // logged, and the method still returns 0.
            synchronized (this.controlThread.lock) {
                isTaskRunning = TPConfig.isTaskRunning;
            }
            if (!isTaskRunning) {
                int ret = this.controlThread.startAll();
                if (ret != 0) {
                    LogUtil2.log(this, "The current account type requires a callback function for the device");
                }
            }
        } else {
            LogUtil2.log(this, "Unsupported account type！");
            return TPStateCode.TP_SDK_ACCOUNT_TYPE_ERROR;
        }

        return 0;
    }

    /**
     * 设置回调函数用于获取控制指令
     *
     * @param listener 回调函数
     * @return 函数执行的错误
     */
    public int TPSdk_setDeviceListener(TPDeviceSerialPortListener listener) {
        // Here the init check comes before the null check, so nothing is stored while
        // uninitialized.
        if (this.controlThread == null) {
            LogUtil2.log(this, "TPSdk_setDeviceListener：The sdk is not initialized！");
            return TPStateCode.TP_SDK_NOT_INIT;
        } else {
            if (listener == null) {
                LogUtil2.log(this, "The callback function is empty！");
                return TPStateCode.TP_SDK_PARAMS_ILLEGAL;
            } else {
                controlThread.deviceListener = listener;
            }
        }
        return 0;
    }

    /**
     * 查询SDK版本、设备、账户或服务信息，结果通过查询回调返回
     */
    public int TPSdk_query(TPQuery enQuery) {
        // An unknown type reports through the stored listener, if any, and then returns the
        // account type error.
        if (this.serviceType == TPConfig.ServiceType.TP_SERVICE_UNKNOWN) {
            if (queryListener != null) {
                queryListener.OnQueryReceived(TPStateCode.TP_SDK_ACCOUNT_TYPE_ERROR, enQuery, null);
            }
            return TPStateCode.TP_SDK_ACCOUNT_TYPE_ERROR;
        }
        TPQueryListener listener = this.queryListener;
        if (listener == null) {
            LogUtil2.log(this, "The TPSdk_query callback function is empty！");
            return TPStateCode.TP_SDK_PARAMS_ILLEGAL;
        }
        // The version query is answered at once for any known account type, before the NTRIP
        // rejection and the thread check.
        if (enQuery == TPQuery.GET_TPSDK_VERSION) {
            listener.OnQueryReceived(0, enQuery, TPConfig.TPSDK_VERSION);
            return 0;
        }
        //如果使用的是NTRIP账号则直接返回，不需要执行后续操作
        if (this.serviceType == TPConfig.ServiceType.TP_SERVICE_NTRIP) {
            listener.OnQueryReceived(TPStateCode.TP_SDK_ACCOUNT_TYPE_ERROR, enQuery, null);
            return TPStateCode.TP_SDK_ACCOUNT_TYPE_ERROR;
        }
        //如果controlThread为空则直接返回
        CloudThread controlThread = this.controlThread;
        // Unlike the setters, a missing control thread returns the parameter error here, with no
        // callback.
        if (controlThread == null) {
            return TPStateCode.TP_SDK_PARAMS_ILLEGAL;
        }
        SubQueryReturn ret = SubQueryReturn.SUB_QUERY_CONTINUE;
        TPTaskProcessCommon task = new TPTaskProcessCommon();
        List<MainControlState> loopState = new ArrayList<>();
        // The request carrying the query kind travels on the task as its expand parameters.
        QueryRequest request = new QueryRequest();
        request.query = enQuery;
        task.setExpandParams(request);
        //对不同查询进行区分处理
        switch (enQuery) {
            case GET_TPSDK_VERSION: {
                queryListener.OnQueryReceived(0, enQuery, TPConfig.TPSDK_VERSION);
                ret = SubQueryReturn.SUB_QUERY_SUCCESS;
            }
            break;
            // License and account info use the KEYGEN, MQTT_LOGIN, QUERY chain for UNIICC. Other
            // types get an account type error callback, and the method returns -1.
            case GET_LICENSE_ALG:
            case GET_ACCOUND_INFO: {
                //仅UNIICC账号支持此查询
                if (this.serviceType == TPConfig.ServiceType.TP_SERVICE_UNIICC) {
                    loopState.add(MainControlState.STATE_MAIN_CONTROL_KEYGEN);
                    loopState.add(MainControlState.STATE_MAIN_CONTROL_MQTT_LOGIN);
                    loopState.add(MainControlState.STATE_MAIN_CONTROL_QUERY);
                    task.setFinallyState(MainControlState.STATE_MAIN_CONTROL_QUERY);
                    task.setNecessaryStateList(loopState);
                } else {
                    queryListener.OnQueryReceived(TPStateCode.TP_SDK_ACCOUNT_TYPE_ERROR, enQuery, null);
                    ret = SubQueryReturn.SUB_QUERY_ERROR;
                }
            }
            break;
            case GET_DEVICE_INFO:
                //仅UNIICC账号支持此查询，已有设备信息时直接返回
                if (this.serviceType != TPConfig.ServiceType.TP_SERVICE_UNIICC) {
                    queryListener.OnQueryReceived(TPStateCode.TP_SDK_ACCOUNT_TYPE_ERROR, enQuery, null);
                    LogUtil2.log(this, "The current account type does not support this type of query！");
                    ret = SubQueryReturn.SUB_QUERY_ERROR;
                } else {
                    // For UNIICC, cached serial and product numbers from the shared device info
                    // answer at once, but only if both are non-empty. If either is empty, ret
                    // stays CONTINUE.
                    String sn = TPSdkContext.getInstance().getDeviceInfo().serialNumber;
                    String pn = TPSdkContext.getInstance().getDeviceInfo().productNumber;
                    if (!TextUtils.isEmpty(sn) && !TextUtils.isEmpty(pn)) {
                        TPDeviceInfo info = new TPDeviceInfo();
                        info.setPn(pn);
                        info.setSn(sn);
                        queryListener.OnQueryReceived(0, enQuery, info);
                        ret = SubQueryReturn.SUB_QUERY_SUCCESS;
                    }
                }
                // Reached only when nothing above answered or rejected. It queues a KEYGEN then
                // QUERY chain, without the MQTT login step the other UNIICC queries use.
                if (ret == SubQueryReturn.SUB_QUERY_CONTINUE) {
                    loopState.add(MainControlState.STATE_MAIN_CONTROL_KEYGEN);
                    loopState.add(MainControlState.STATE_MAIN_CONTROL_QUERY);
                    task.setFinallyState(MainControlState.STATE_MAIN_CONTROL_QUERY);
                    task.setNecessaryStateList(loopState);
                }
                break;
            case GET_SERVICES_INFO: {
                // UNIICC查询
                if (this.serviceType == TPConfig.ServiceType.TP_SERVICE_UNIICC) {
                    loopState.add(MainControlState.STATE_MAIN_CONTROL_KEYGEN);
                    loopState.add(MainControlState.STATE_MAIN_CONTROL_MQTT_LOGIN);
                    loopState.add(MainControlState.STATE_MAIN_CONTROL_QUERY);
                    task.setFinallyState(MainControlState.STATE_MAIN_CONTROL_QUERY);
                    task.setNecessaryStateList(loopState);
                } else {
                    // Other accounts log in and then query. The replaceable-state map gives
                    // QUERY_TCP_CONNECT to the task as the replacement for the LOGIN step.
                    loopState.add(MainControlState.STATE_MAIN_CONTROL_LOGIN);
                    loopState.add(MainControlState.STATE_MAIN_CONTROL_QUERY);
                    HashMap<MainControlState, MainControlState> replaceableState = new HashMap<>();
                    replaceableState.put(MainControlState.STATE_MAIN_CONTROL_LOGIN, MainControlState.STATE_MAIN_CONTROL_QUERY_TCP_CONNECT);
                    task.setFinallyState(MainControlState.STATE_MAIN_CONTROL_QUERY);
                    task.setNecessaryStateList(loopState);
                    task.setReplaceableState(replaceableState);
                }
            }
            break;
            // Other query kinds leave the state list empty but still reach the queuing branch,
            // with ret CONTINUE.
            default:
                break;
        }
        // Unlike the other failures, ERROR maps to -1 rather than a TPStateCode.
        if (ret == SubQueryReturn.SUB_QUERY_SUCCESS) {
            return 0;
        } else if (ret == SubQueryReturn.SUB_QUERY_ERROR) {
            return -1;
        } else {
            // For CONTINUE, the workers are started if no task is running, and the task is added
            // after startAll. The method returns addTasks' result.
            boolean isTaskRunning;
            synchronized (this.controlThread.lock) {
                isTaskRunning = TPConfig.isTaskRunning;
            }
            if (!isTaskRunning) {
                this.controlThread.startAll();
            }
            return this.controlThread.addTasks(task);
        }
    }

    /**
     * Holds syncLock and then LogUtil2.lock, always in that order, while one buffer goes to the
     * log and then to the rules wrapper.
     */
    public void TPSdk_sendCustomDataToSDK(byte[] data, int len) {
        synchronized (syncLock) {
            synchronized (LogUtil2.lock) {
                // The log message and the rules wrapper both use the caller's len.
                LogUtil2.postMessage(4, TPLogType.convertToValue(TPLogType.TPLOG_TYPE_CUSTOM), len, data);
                // The wrapper is optional. With none set through TPSdk_configRulesFactory, the
                // data only goes to the log.
                TPRulesWrapper wrapper = TPSdkContext.getInstance().getRulesWrapper();
                if (wrapper != null) {
                    wrapper.processDataStream(TPLogType.TPLOG_TYPE_CUSTOM, data, len);
                }
            }
        }
    }

    /**
     * Stores the wrapper in the shared TPSdkContext, not on this object. It works before init and
     * lasts until TPSdk_stop clears the context.
     */
    public int TPSdk_configRulesFactory(TPRulesWrapper rulesWrapper) {
        if (rulesWrapper == null) {
            return TPStateCode.TP_SDK_PARAMS_ILLEGAL;
        }
        TPSdkContext.getInstance().setRulesWrapper(rulesWrapper);
        return 0;
    }

    /**
     * Like the rules wrapper, the listener lives in the shared context, so it works without init.
     */
    public int TPSdk_registerLogStreamDataListener(OnLogStreamDataListener listener) {
        if (listener == null) {
            return TPStateCode.TP_SDK_PARAMS_ILLEGAL;
        }
        TPSdkContext.getInstance().setOnLogStreamDataListener(listener);
        return 0;
    }

    /**
     * Returns 0 even when the data is dropped. With no device thread, or while
     * TPConfig.isTaskRunning is false, the bytes are not queued.
     */
    public int TPSdk_updateSerialPortData(byte[] data) {
        //如果controlThread为空则直接返回
        CloudThread controlThread = this.controlThread;
        if (controlThread == null) {
            LogUtil2.log(this, "TPSdk_updateSerialPortData: The sdk is not initialized！");
            return TPStateCode.TP_SDK_NOT_INIT;
        }
        DeviceSessionThread deviceThread = controlThread.deviceThread;
        if (deviceThread != null) {
            new String(data);
            if (TPConfig.isTaskRunning) {
                // The caller's array itself is queued, not a copy.
                deviceThread.dataQueue.offer(data);
            }
        }
        return 0;
    }

    /**
     * 结束TP SDK 程序，进行资源回收和释放，如果没有调用该函数，可能会出现内存泄露
     */
    public int TPSdk_stop() {
        // Teardown order: interrupt the threads and clear their queue, connection and task
        // manager, clear the running flag and drop worker references. Then shut down MQTT, detach
        // listeners, release the state-driven wrapper and drop pending handler messages before
        // closing the socket.
        if (controlThread != null) {
            controlThread.interrupt();
            DeviceSessionThread deviceThread = controlThread.deviceThread;
            deviceThread.interrupt();
            deviceThread.dataQueue.clear();
            CloudWorker cloudThread = controlThread.cloudThread;
            cloudThread.interrupt();
            cloudThread.connection.close();
            cloudThread.taskManager.clear();

            // With the flag false, serial data is dropped and the next RTCM setup or query calls
            // startAll again.
            TPConfig.isTaskRunning = false;
            controlThread.cloudThread = null;
            controlThread.deviceThread = null;
            MqttClient client = controlThread.mqttManager.client;
            // MqttManager.instance is cleared whether or not the client was connected; a
            // disconnect failure is only printed.
            if (client != null) {
                if (client.isConnected()) {
                    try {
                        controlThread.mqttManager.client.disconnect();
                        controlThread.mqttManager.client.close();
                        MqttManager.instance = null;
                    } catch (MqttException e) {
                        e.printStackTrace();
                    }
                }
            }
            if (MqttManager.instance != null) {
                MqttManager.instance = null;
            }
            controlThread.rtcmListener = null;
            controlThread.deviceListener = null;
            controlThread.queryListener = null;
            TaskManager stateDrivenWrapper = TPSdkContext.getInstance().getStateDrivenWrapper();
            if (stateDrivenWrapper != null) {
                stateDrivenWrapper.release();
            }
            // A null token removes every pending callback and message on the handler.
            controlThread.handler.removeCallbacksAndMessages(null);
            controlThread.socket.close();
            // With the field null, TPSdk_init can run again.
            this.controlThread = null;
        }
        // The rules wrapper is read before the context is cleared, so its detectors get closed.
        TPRulesWrapper rulesWrapper = TPSdkContext.getInstance().getRulesWrapper();
        TPSdkContext.getInstance().clear();
        if (rulesWrapper != null) {
            rulesWrapper.closeDataStream();
        }
        // This part runs even if the SDK was never initialized, so stop also clears a rules
        // wrapper or log listener set before init. The reset type makes TPSdk_query report the
        // account type error.
        this.serviceType = TPConfig.ServiceType.TP_SERVICE_UNKNOWN;
        return 0;
    }

    /**
     * Result of the switch in TPSdk_query. SUCCESS means answered at once, ERROR means rejected at
     * once, and CONTINUE means a task must be queued.
     */
    public enum SubQueryReturn {
        SUB_QUERY_SUCCESS,
        SUB_QUERY_ERROR,
        SUB_QUERY_CONTINUE,
    }
}
