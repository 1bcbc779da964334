/*
 * Groups rule detectors by log type and passes each data chunk to every detector registered for
 * that chunk's type. The native tplog library loads when the class is first initialised.
 * registerRules replaces any detector with the same id, files the new one under the device log
 * type and then initialises it. unregisterRules and closeDataStream close detectors as they drop
 * them.
 */
package com.tp.tpservice.tplog;

import app.callback.DataCallback;

import com.tp.tpservice.tplog.common.TPLogType;
import com.tp.tpservice.tplog.common.TPRulesID;
import com.tp.tpservice.tplog.common.TPRulesParams;
import com.tp.tpservice.tplog.rules.FreqJamDetectParams;
import com.tp.tpservice.tplog.rules.NativeFreqJam;
import com.tp.tpservice.tplog.rules.NativeSatNoFix;
import com.tp.tpservice.tplog.rules.SatNoFixParams;

import java.util.concurrent.ConcurrentHashMap;

//存储每一类型目前注册的策略对象列表
//如：以码流类型为类型存储

public class TPRulesWrapper {
    static {
        // If the library cannot be found, loadLibrary throws and the class fails to initialise.
        System.loadLibrary("tplog");
    }

    //使用一个Map来管理所有注册的策略, 使用concurrentHashMap来保证线程安全
    public ConcurrentHashMap<TPLogType, ConcurrentHashMap<TPRulesID, DataCallback>> rulesByType = new ConcurrentHashMap<TPLogType, ConcurrentHashMap<TPRulesID, DataCallback>>();

    //关闭相关的码流处理
    public void closeDataStream()
    {
        for (ConcurrentHashMap<TPRulesID, DataCallback> m : rulesByType.values())
        {
            for (DataCallback d : m.values())
            {
                d.onClose();
            }
        }
        // After this, processDataStream does nothing until rules are registered again.
        rulesByType.clear();
    }
    //处理一组数据
    public int processDataStream(TPLogType type, byte[] data, int length)
    {
        ConcurrentHashMap<TPRulesID, DataCallback> m = rulesByType.get(type);
        if (m != null)
        {
            for (DataCallback d : m.values())
            {
                d.onData(data, length);
            }
        }

        // Returns 0 whatever the detectors do, even when no map exists for the type.
        return 0;
    }

    //注册一个策略, 如果该策略已经存在, 则更新策略为新注册的策略
    public int registerRules(TPRulesID id, TPRulesParams params, OnRuleJudgeListener listener)
    {
        // Only these two ids are handled; any other id changes nothing and returns -1.
        if(id == TPRulesID.TPRULES_FREQJAM)
        {
            //先删除旧的同类策略，再增加一个新的策略
            unregisterRules(id);
            NativeFreqJam freqjam = new NativeFreqJam();
            // Both rule kinds go under the device log type; the inner map is created the first
            // time it is needed.
            ConcurrentHashMap<TPRulesID, DataCallback> m = rulesByType.get(TPLogType.TPLOG_TYPE_DEVICE);
            if(m != null)
            {
                m.put(id, freqjam);
            }
            else
            {
                m = new ConcurrentHashMap<TPRulesID, DataCallback>();
                m.put(id, freqjam);
                rulesByType.put(TPLogType.TPLOG_TYPE_DEVICE, m);
            }
            // params must be a FreqJamDetectParams, or the cast throws after the detector is
            // already in the map; initRule's result is returned as it is.
            return freqjam.initRule((FreqJamDetectParams)params, listener);

        }
        else if(id == TPRulesID.TPRULES_SAT_NO_FIX)
        {
            //先删除旧的同类策略，再增加一个新的策略
            unregisterRules(id);
            NativeSatNoFix satNoFix = new NativeSatNoFix();
            ConcurrentHashMap<TPRulesID, DataCallback> m = rulesByType.get(TPLogType.TPLOG_TYPE_DEVICE);
            if(m != null)
            {
                m.put(id, satNoFix);
            }
            else
            {
                m = new ConcurrentHashMap<TPRulesID, DataCallback>();
                m.put(id, satNoFix);
                rulesByType.put(TPLogType.TPLOG_TYPE_DEVICE, m);
            }
            // Here params must be a SatNoFixParams, for the same reason.
            return satNoFix.initRule((SatNoFixParams)params, listener);

        }

        return -1;
    }

    //删除一个策略
    public void unregisterRules(TPRulesID id)
    {
        // The id is removed from every type map and the removed detector is closed; inner maps
        // left empty are kept.
        for (ConcurrentHashMap<TPRulesID, DataCallback> m : rulesByType.values())
        {
            DataCallback d = m.remove(id);
            if (d != null)
            {
                d.onClose();
            }
        }
    }

}
