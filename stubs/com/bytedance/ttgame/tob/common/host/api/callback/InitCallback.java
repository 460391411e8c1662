// Stand-in for the ByteDance game SDK's init callback, as the datalink helper implements it.
package com.bytedance.ttgame.tob.common.host.api.callback;

public interface InitCallback {
    void onSuccess();

    void onFailed(int code, String msg);
}
