package com.talvotra.controller;

import android.app.AlertDialog;

class OpenPDFFileFinderClosure4 implements Runnable
{
  final OpenPDFFile.Finder finder;

  private final AlertDialog dialog;

  OpenPDFFileFinderClosure4(OpenPDFFile.Finder finder, AlertDialog dialog)
  {
    this.finder = finder;
    this.dialog = dialog;
  }

  public void run()
  {
    dialog.dismiss();
  }
}
