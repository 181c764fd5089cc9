/*
 * Immutable value holding a user's contact details, image, groups, products and a contacts hash.
 */
package com.tallerel.intercomsdk.open.model

data class UserProfile(val id: Int, val firstName: String, val lastName: String, val email: String, val phone: String, val image: String, val groups: List<Group>, val products: List<Product>, val contactsHash: String)
