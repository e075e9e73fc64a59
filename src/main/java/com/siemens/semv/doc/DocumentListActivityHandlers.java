/*
 * Click handler type for the activity and its two per-mode handlers.
 */
package com.siemens.semv.doc;

import android.view.View;

public interface DocumentListActivityHandlers extends View.OnClickListener  {}
