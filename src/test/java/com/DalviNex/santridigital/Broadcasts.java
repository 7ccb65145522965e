/*
 * Registers one receiver with the app's LocalBroadcastManager for the given actions and appends
 * every intent it is handed, so a test can read the broadcasts back in arrival order, either as
 * trimmed action names or as the latest intent.
 */
package com.DalviNex.santridigital;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Records the app's local broadcasts of the given actions, in order. */
final class Broadcasts extends BroadcastReceiver {
  final List<Intent> received = new ArrayList<>();

  static Broadcasts of(String... actions) {
    Broadcasts broadcasts = new Broadcasts();
    IntentFilter filter = new IntentFilter();
    for (String action : actions)
     filter.addAction(action);
    // An intent carrying a category matches only if the filter lists it, so adding
    // CATEGORY_DEFAULT lets broadcasts that carry that category through as well as ones with none.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(broadcasts, filter);
    return broadcasts;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    received.add(intent);
  }

  /** The actions received, each without its prefix up to "broadcast.". */
  List<String> actions() {
    List<String> actions = new ArrayList<>();
    for (Intent intent : received)
     actions.add(intent.getAction().substring(intent.getAction().indexOf("broadcast.") + 10));
    return actions;
  }

  Intent last() {
    // Throws IndexOutOfBoundsException when nothing has been received yet.
    return received.get(received.size() - 1);
  }
}
