package com.pelrotia.license

/** The sign-in path the ladder remembers. */
enum class LoginPath { CredMan, GoogleSignIn, Legacy }
