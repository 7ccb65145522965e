/*
 * Holds one immutable playlist track, with where its audio is, its title, its description and its
 * MIME type.
 */
package com.DalviNex.santridigital;

/**
A track of a playlist: where its audio is, its title, its description and its
MIME type.
*/
final class AudioItem {
  /**
   * The key under which the audio cache and AudioLoader's pending loads track this item.
   */
  final String uri;
  final String title;
  final String description;
  final String type;

  AudioItem(String uri, String title, String description, String type) {
    this.uri = uri;  this.title = title;  this.description = description;  this.type = type;
  } // AudioItem()
} // AudioItem class
