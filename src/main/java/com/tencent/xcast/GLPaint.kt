package com.tencent.xcast

class GLPaint {
    var color = 0
    var lineWidth = 1f
}
