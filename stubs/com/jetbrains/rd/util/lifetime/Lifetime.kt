// Stand-in for the host's reactive library: a lifetime that nothing here ends.
package com.jetbrains.rd.util.lifetime

class Lifetime
