package com.jalriza.service;

import com.jalriza.service.IUpdaterServiceCallback;

/** The background updater: clients register a callback that is called when each run ends. */
interface IUpdaterService {
    void registerCallback(IUpdaterServiceCallback cb);
    void unregisterCallback(IUpdaterServiceCallback cb);
}
