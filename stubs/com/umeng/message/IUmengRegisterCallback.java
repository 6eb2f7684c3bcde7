/* Stand-in for Umeng's registration callback (see com.umeng.message.PushAgent). */
package com.umeng.message;

public interface IUmengRegisterCallback {
    void onRegistered(String registrationId);
}
