package com.jaldeza.chuanmai.base;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.os.Handler;
import android.view.View;

import java.util.Map;

/**
 * Base of the screens shown in MainActivity. map is the fragment's state: MainActivity passes it
 * in, and keeps the same reference in its back stack, so what a fragment puts into it later (its
 * tab, its view) is there when the user comes back.
 */
@SuppressLint("ValidFragment")
public class BaseFragment extends Fragment {
    protected BaseActivity parent;
    public Handler parentHandler;
    protected Map<String, Object> map;

    public BaseFragment(BaseActivity parent) {
        this.parent = parent;
    }

    /**
     * Keeps data itself (null allowed), not a copy.
     */
    public void initWithFragmentData(Map<String, Object> data) {
        map = data;
    }

    /**
     * Returns the same map reference, not a copy.
     */
    public Map<String, Object> fragmentData() {
        return map;
    }

    public void initView(View root) {
    }

    public void doSearch() {
    }

    public void showLoading() {
        parent.showLoading();
    }

    public void hideLoading() {
        parent.hideLoading();
    }

    public void showToast(int resId) {
        parent.showToast(resId);
    }
}
