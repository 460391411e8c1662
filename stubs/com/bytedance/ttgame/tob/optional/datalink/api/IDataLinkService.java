// Stand-in for the ByteDance datalink service interface: the account events the helper reports.
package com.bytedance.ttgame.tob.optional.datalink.api;

public interface IDataLinkService {
    boolean onAccountLogin(String uid, long loginTimeSeconds);

    boolean onAccountRegister(String uid);
}
