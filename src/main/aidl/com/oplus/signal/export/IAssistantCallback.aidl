package com.oplus.signal.export;

interface IAssistantCallback {
    void onLogStateChange(boolean isQELogOn, boolean isQELogOnMTK);
}
