package com.DalviNex.santridigital;

/**
Callback receiving the result of loading an <code>AudioItem</code>.
*/
final class Audio492140$16 implements AudioLoader.LoadCallback {
  final Audio492140 owner;
  final AudioItem item;

  Audio492140$16(Audio492140 owner, AudioItem item) {
    this.owner = owner;  this.item = item;
  } // <init>()

  /**
  Called when the load operation has completed.

  @param  result  the result of the load operation.
  */
  @Override
  public final void onLoaded(LoadResult result) {
    // Hands the item and its result back to the owner.
    Audio492140.access$3300(owner, item, result);
  } // onLoaded()

  /**
  Keeps the message reported with the status codes -3 and -1.

  @param  p         the reported message.
  @param  res_code  the status code.
  */
  @Override
  public final void onStatus(String p, int res_code) {
    // Any other status code leaves the stored message as it is.
    switch (res_code) {
      case -3:
        owner.loadErrorMessage = p;
        break;
      case -1:
        owner.loadErrorMessage = p;
        break;
    } // switch (res_code)
  } // onStatus()
} // Audio492140$16 class
