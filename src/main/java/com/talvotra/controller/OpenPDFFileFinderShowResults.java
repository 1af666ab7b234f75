/*
 * Puts the page view into find mode on one page's results and selects where stepping through them
 * starts.
 */
package com.talvotra.controller;

import android.view.View;

import java.util.List;

class OpenPDFFileFinderShowResults implements Runnable
{
  final OpenPDFFile.Finder finder;
  private final List findResults;
  private final int page;

  OpenPDFFileFinderShowResults(OpenPDFFile.Finder finder, List findResults, int page)
  {
    this.finder = finder;
    this.findResults = findResults;
    this.page = page;
  }

  public void run()
  {
    int findResultNumber;
    // A forward search starts at the first hit and a backward one at the last: with 3 results,
    // backward picks index 2.
    if (finder.forward)
    {
      findResultNumber = 0;
    }
    else
    {
      findResultNumber = findResults.size() - 1;
    }
    finder.parent.currentFindResultPage = this.page;
    finder.parent.currentFindResultNumber = findResultNumber;
    finder.parent.pagesView.setFindResults(findResults);
    finder.parent.pagesView.setFindMode(true);
    finder.parent.pagesView.scrollToFindResult(findResultNumber);
    // Reveals the find navigation buttons, and the invalidate call redraws the view with the new
    // results.
    finder.parent.findButtonsLayout.setVisibility(View.VISIBLE);
    finder.parent.pagesView.invalidate();
  }
}
