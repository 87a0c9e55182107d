/*
 * Callback interface whose subscribe method receives an Event pushed to this listener.
 */
package com.zaldator.erp.sho.share.sqltable.listener;

import com.zaldator.erp.sho.share.sqltable.event.Event;

public interface Listener {
  void subscribe(Event e);
}
