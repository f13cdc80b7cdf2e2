package com.android.studio.ml

/** The sign-in wizard's entry for a login feature, as [StudioBotLoginFeature] builds it. */
typealias OnboardingWizardEntry = com.google.gct.login2.LoginFeature.OnboardingWizardEntry
