/*
 * Declares a Fragment subclass with no views or behavior of its own.
 */
package com.TelmeZo.app

import androidx.fragment.app.Fragment

class SelectedHostsFragment : Fragment()
