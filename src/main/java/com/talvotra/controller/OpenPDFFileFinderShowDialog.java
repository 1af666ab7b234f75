/*
 * Shows finder.dialog, so the create step must have run first.
 */
package com.talvotra.controller;

class OpenPDFFileFinderShowDialog implements Runnable
{
  final OpenPDFFile.Finder finder;

  OpenPDFFileFinderShowDialog(OpenPDFFile.Finder finder)
  {
    this.finder = finder;
  }

  @Override
  public void run()
  {
    finder.dialog.show();
  }
}
