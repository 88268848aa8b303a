package com.ralrevio.virtualkeypad.helpers
