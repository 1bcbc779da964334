/*
 * Holds a contact name, contact phone and remark as public fields, filled by the constructor.
 */
package com.example.gnsslevel;

public class SystemInformation {
    // 联系人
    public String contacts;
    // 联系人电话
    public String contact_phone;
    // 备注信息
    public String remark;

    public SystemInformation(String contacts, String contact_phone, String remark) {
        this.contact_phone = contact_phone;
        this.contacts = contacts;
        this.remark = remark;
    }
}
