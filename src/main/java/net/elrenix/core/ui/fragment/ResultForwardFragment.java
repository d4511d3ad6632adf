/*
 * Receives onActivityResult in a fragment and passes it to a one-shot ResultListener. The callback
 * must be set before each result it should handle.
 */
package net.elrenix.core.ui.fragment;

import android.content.Intent;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

/**
 * 负责让Activity不处理结果，转为由{@link Fragment}处理结果
 */
public class ResultForwardFragment extends Fragment {

    private ResultListener callback;

    public void setCallback(ResultListener callback) {
        this.callback = callback;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (this.callback != null) {
            this.callback.onResult(requestCode, resultCode, data);
            // The listener is cleared after its first delivery, so later results that arrive with
            // no new callback are dropped.
            this.callback = null;
        }
    }


    public interface ResultListener {
        /**
         * 在返回，执行结果时会调用
         *
         * @param requestCode 请求码，通过此确定请求的类型
         * @param resultCode  结果代码，根据此代码判断结果是否有效
         * @param data        携带的信息
         */
        void onResult(int requestCode, int resultCode, @Nullable Intent data);
    }

}
