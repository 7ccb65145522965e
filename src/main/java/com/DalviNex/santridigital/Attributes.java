package com.DalviNex.santridigital;

/**
The attribute sets of the app's custom views, as aapt lists them in R.
*/
final class Attributes {
  static final class Styleable {
    // Indices: 0 = match flags, 1 = height ratio, 2 = reference view, 3 = width ratio
    static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
  } // Styleable class
} // Attributes class
