rootProject.name = "sample"
include(":app")
