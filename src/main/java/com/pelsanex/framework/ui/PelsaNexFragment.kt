/*
 * A common base for fragments that adds nothing to Fragment.
 */
package com.pelsanex.framework.ui

import androidx.fragment.app.Fragment

open class PelsaNexFragment : Fragment()
