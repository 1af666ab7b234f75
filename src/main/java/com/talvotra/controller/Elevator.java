package com.talvotra.controller;

/** The lift screen the main page's calllift entry names; the entry calls the lift through CallliftService. */
public class Elevator extends BaseActivity{
}
