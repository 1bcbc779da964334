/*
 * Maps parsed MQTT account and service responses onto the TPAccountInfo and TPServiceInfo objects
 * that MqttManager posts to its handler. Each method has three outcomes. With no data it returns
 * an empty result object. With data but no inner account or service list it returns null.
 * Otherwise it copies fields one to one.
 */
package app.mqtt;

import com.tp.tpservice.common.MqttAccountResponse;
import com.tp.tpservice.common.MqttServiceResponse;
import com.tp.tpservice.common.TPAccountInfo;
import com.tp.tpservice.common.TPServiceInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 响应参数转换
 */
public class ResponseConverter {
    // 将账号信息响应转换成 TPAccountInfo 结构
    public static TPAccountInfo toAccountInfo(MqttAccountResponse response) {
        TPAccountInfo info = new TPAccountInfo();
        // response must be non-null, since getData is called on it directly.
        MqttAccountResponse.DataBean data = response.getData();
        if (data == null) {
            return info;
        }
        MqttAccountResponse.DataBean.AccountBean account = data.getAccount();
        if (account == null) {
            // Null here, unlike the empty object above, so MqttManager then posts null as the
            // result.
            return null;
        }
        info.setActive(account.getActive());
        info.setUse_stat(account.getUse_stat());
        info.setAccount_type(account.getAccount_type());
        info.setRemain(account.getRemain());
        info.setActive_time(account.getActive_time());
        info.setExpiration_time(account.getExpiration_time());
        info.setTotal(account.getTotal());
        return info;
    }

    // 将服务查询信息响应转换成 TPServiceInfo 结构
    public static TPServiceInfo toServiceInfo(MqttServiceResponse response) {
        TPServiceInfo info = new TPServiceInfo();
        // The code is set before the data check, so even an empty result carries it.
        info.setCode(response.getCode());
        MqttServiceResponse.DataBean data = response.getData();
        if (data == null) {
            return info;
        }
        List<MqttServiceResponse.DataBean.ServicesBean> services = data.getServices();
        if (services == null) {
            return null;
        }
        // Services keep the response's order; an empty list gives info with an empty list, not
        // null.
        int size = services.size();
        ArrayList<TPServiceInfo.Service> mServiceList = new ArrayList<>();
        for (int i = 0; i < size; i++) {

            TPServiceInfo.Service mService = new TPServiceInfo.Service();
            MqttServiceResponse.DataBean.ServicesBean item = services.get(i);
            mService.setServiceType(item.getService_type());
            mService.setExpireTime(item.getExp_time());
            mService.setActiveTime(item.getActive_time());
            mService.setActiveStatus(item.getActive());
            mService.setChargeMode(item.getCharge_mode());
            mService.setSurplusNum(item.getRemain());
            mService.setServiceStatus(item.getUse_stat());
            mServiceList.add(mService);
        }
        info.setServices(mServiceList);
        return info;
    }
}
