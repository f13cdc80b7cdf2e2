package com.example.sample

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview

/** Shows the greeting of [name]; a small composable to try the preview transform on. */
@Composable
fun GreetingCard(name: String) {
  Text(text = Greeter(name).greet())
}

@Preview
@Composable
fun GreetingCardPreview() {
  GreetingCard("Android")
}
