package com.example.sample

/** Says hello; a small file to try the assistant on. */
class Greeter(private val name: String) {
  fun greet(): String = "Hello, $name!"

  fun greetAll(names: List<String>): List<String> = names.map { Greeter(it).greet() }
}

fun main() {
  println(Greeter("World").greet())
}
