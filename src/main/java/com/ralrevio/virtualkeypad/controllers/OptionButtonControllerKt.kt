package com.ralrevio.virtualkeypad.controllers
