/*
 * Checks that Greeter builds its greeting from the given name.
 */
package com.example.sample

import org.junit.Assert.assertEquals
import org.junit.Test

class GreeterTest {
  @Test
  fun greetsByName() {
    assertEquals("Hello, Ada!", Greeter("Ada").greet())
  }
}
