package com.ralrevio.virtualkeypad.views
