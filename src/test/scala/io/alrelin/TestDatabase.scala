package io.alrelin

import com.typesafe.config.ConfigFactory
import doobie.ConnectionIO
import doobie.implicits.*
import io.alrelin.config.{DbConfig, SharedDBConfig}
import io.alrelin.database.datasource.SharedDataSource
import zio.*
import zio.config.typesafe.TypesafeConfigProvider
import zio.interop.catz.*

import java.sql.DriverManager
import scala.util.Using

/** Databases of the tests' own, on the server and role of application.conf, read as Main reads them. */
object TestDatabase {

  /** The shared database's settings of application.conf, as Main reads them. */
  val shared: Task[DbConfig] =
    ZIO.withConfigProvider(TypesafeConfigProvider.fromResourcePath())(ZIO.serviceWith[SharedDBConfig](_.dbConfig).provide(Main.settings))

  /** Drops and creates `database`, then gives Main's settings pointed at it, with `more` settings in HOCON. */
  def fresh(database: String, more: String = ""): Task[ConfigProvider] =
    shared.flatMap { server =>
      ZIO.attemptBlocking {
        val url = s"jdbc:postgresql://${server.host}:${server.port}/${server.database}"
        Using.resource(DriverManager.getConnection(url, server.user, server.password.orNull)) { connection =>
          connection.createStatement().execute(s"DROP DATABASE IF EXISTS $database WITH (FORCE)")
          connection.createStatement().execute(s"CREATE DATABASE $database")
        }
        TypesafeConfigProvider.fromTypesafeConfig(
          ConfigFactory.parseString(s"shared.dbConfig.database = $database\n$more").withFallback(ConfigFactory.load()).resolve()
        )
      }
    }

  /** Runs `io` on the database of `settings`, through the shared pool that Main builds. */
  def transact[A](settings: ConfigProvider)(io: ConnectionIO[A]): Task[A] =
    ZIO.withConfigProvider(settings)(
      ZIO.serviceWithZIO[SharedDataSource](shared => io.transact(shared.doobieTransactor)).provide(Main.settings, SharedDataSource.layer)
    )
}
