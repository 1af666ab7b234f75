/*
 * Closes the dialog passed in at construction, not whatever finder.dialog holds when this runs.
 */
package com.talvotra.controller;

import android.app.AlertDialog;

class OpenPDFFileFinderDismissDialog implements Runnable
{
  final OpenPDFFile.Finder finder;

  private final AlertDialog dialog;

  OpenPDFFileFinderDismissDialog(OpenPDFFile.Finder finder, AlertDialog dialog)
  {
    this.finder = finder;
    this.dialog = dialog;
  }

  public void run()
  {
    dialog.dismiss();
  }
}
