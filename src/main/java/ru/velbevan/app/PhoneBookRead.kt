package ru.velbevan.app

import android.app.Application

/**
 * myDial is passed unchanged to PhoneBook.read.
 */
private fun readPhoneBook(ctx: Application, myDial: String) = PhoneBook.read(ctx, myDial)
