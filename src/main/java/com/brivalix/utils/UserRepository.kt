/*
 * Links the network UserBean model to a local User row held through UserDao. setUser replaces what
 * is stored, and updateCredit rewrites the current row with a new credit only. The read methods
 * fall back to defaults when no user is stored.
 */
package com.brivalix.utils

import com.brivalix.db.dao.UserDao
import com.brivalix.db.entity.User
import com.brivalix.entity.UserBean

class UserRepository(private val userDao: UserDao) {


    fun setUser(user: UserBean) {
        // deleteAll runs before insert, so repeated calls replace the stored user rather than
        // adding another.
        userDao.deleteAll()
        userDao.insert(
            User(id = null,
                userId =  user.id,
                email = user.email, credit = user.credit,
                firstName =  user.firstName,
                lastName = user.lastName,
                profilePicture = user.profilePicture))
    }

    fun updateCredit(newCredit: Long) {
        // Does nothing when no user is stored; otherwise every field is copied and the same id is
        // kept so the update hits the existing row.
        userDao.getUser()?.let {
            userDao.update(User(id = it.id,
                userId = it.userId,
                email = it.email, credit = newCredit,
                firstName = it.firstName,
                lastName = it.lastName,
                profilePicture = it.profilePicture))
        }
    }

    fun getUser(): UserBean {
        return userDao.getUser()?.let {
            // Null names become empty strings, and when no user is stored a default UserBean() is
            // returned instead of null.
            UserBean(it.userId, it.email, it.credit, it.firstName ?: "", it.lastName?: "", it.profilePicture)
        } ?: UserBean()
    }

    val userCredit: Long get() {
        // Falls back to 0 when no user is stored.
        return userDao.getUser()?.credit ?: 0L
    }

    fun deleteAll() {
        userDao.deleteAll()
    }
}
