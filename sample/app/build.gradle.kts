plugins {
  id("com.android.application")
  kotlin("android")
}

android {
  namespace = "com.example.sample"
  compileSdk = 34
}

dependencies {
  implementation("androidx.core:core-ktx:1.13.1")
}
