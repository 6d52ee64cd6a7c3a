package com.garmenix.printer.agent.ui

import org.json.JSONObject

/**
 * JavaScript that replaces `window.ZunNative.print()` with a relay over `GarmeNixAndroid.printAsync`:
 * the returned Promise resolves at once when the bridge does not accept the job, and otherwise stays
 * pending until [settle] delivers the final result. It installs only once (`Z.__truthful`).
 */
object NativeRelayJs {
    /**
     * An exception or any reply other than ok with status "accepted" resolves at once, and its id
     * is removed so a later settle for it does nothing. Ids join a per-page counter and the time,
     * e.g. "r3-…".
     */
    val INSTALL = """(function () {
  var Z = window.ZunNative, B = window.GarmeNixAndroid;
  if (!Z || !B || typeof B.printAsync !== 'function' || Z.__truthful) return;
  var pend = {}, seq = 0;
  window.__zunNativeSettle = function (id, res) {
    var done = pend[id];
    if (!done) return;
    delete pend[id];
    done(res);
  };
  Z.print = function (payload) {
    return new Promise(function (resolve) {
      var id = 'r' + (++seq) + '-' + Date.now();
      pend[id] = resolve;
      var r;
      try { r = JSON.parse(B.printAsync(JSON.stringify(payload || {}), id)); }
      catch (e) { r = { ok: false, error: 'not_sent: ' + String(e && e.message || e) }; }
      if (!r || r.ok !== true || r.status !== 'accepted') {
        delete pend[id];
        resolve(r || { ok: false, error: 'not_sent: bad_bridge_response' });
      }
    });
  };
  Z.__truthful = true;
})();"""

    /** Script that resolves the pending Promise for [requestId] with [resultJson]. */
    fun settle(requestId: String, resultJson: String): String =
        "window.__zunNativeSettle && window.__zunNativeSettle(${JSONObject.quote(requestId)}, $resultJson);"
}
