package com.example.sample;

/** Counts up and down. */
public class Counter {
  private int value;

  public int increment() {
    return ++value;
  }

  public int decrement() {
    return --value;
  }
}
