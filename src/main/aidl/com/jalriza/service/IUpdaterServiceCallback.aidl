package com.jalriza.service;

/** Called by the updater service when a run ends. */
interface IUpdaterServiceCallback {
    boolean onUpdaterCompletion();
}
