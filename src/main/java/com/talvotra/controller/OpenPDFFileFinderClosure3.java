package com.talvotra.controller;

class OpenPDFFileFinderClosure3 implements Runnable
{
  final OpenPDFFile.Finder finder;

  OpenPDFFileFinderClosure3(OpenPDFFile.Finder finder)
  {
    this.finder = finder;
  }

  @Override
  public void run()
  {
    finder.dialog.show();
  }
}
