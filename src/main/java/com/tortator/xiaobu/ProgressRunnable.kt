package com.tortator.xiaobu
