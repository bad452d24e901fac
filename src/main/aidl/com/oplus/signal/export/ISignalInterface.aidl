package com.oplus.signal.export;

import com.oplus.signal.export.IAssistantCallback;

interface ISignalInterface {
    int getServerVersionCode();

    void sendGameInfo(String gamePkg, String json);

    void registerAssistantCallback(IAssistantCallback callback);

    void unregisterAssistantCallback(IAssistantCallback callback);
}
