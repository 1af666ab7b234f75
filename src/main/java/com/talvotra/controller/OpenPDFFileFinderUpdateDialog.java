/*
 * Refreshes the progress dialog's page line as the search moves on.
 */
package com.talvotra.controller;

class OpenPDFFileFinderUpdateDialog implements Runnable
{
  final OpenPDFFile.Finder finder;
  private final int page;

  OpenPDFFileFinderUpdateDialog(OpenPDFFile.Finder finder, int page)
  {
    this.finder = finder;
    this.page = page;
  }

  public void run()
  {
    // The page is zero-based, so page 4 of 10 shows as 5 and 10.
    String pageOf = (finder.parent.getString(R.string.page_of).replace("%1$d", String.valueOf(this.page + 1)).replace("%2$d", String.valueOf(finder.pageCount)));
    finder.dialog.setMessage(pageOf);
  }
}
