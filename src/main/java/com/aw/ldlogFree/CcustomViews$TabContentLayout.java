package com.aw.ldlogFree;
