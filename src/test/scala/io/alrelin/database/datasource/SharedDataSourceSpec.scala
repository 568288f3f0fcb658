/*
 * Builds SharedDataSource from application.conf's shared settings, runs one query, and checks that
 * its pool is closed once the scope ends.
 */
package io.alrelin.database.datasource

import com.zaxxer.hikari.HikariDataSource
import doobie.implicits.*
import io.alrelin.TestDatabase
import io.alrelin.config.SharedDBConfig
import org.junit.runner.RunWith
import zio.*
import zio.interop.catz.*
import zio.test.*

@RunWith(classOf[zio.test.junit.ZTestJUnitRunner])
class SharedDataSourceSpec extends ZIOSpecDefault {

  def spec = suite("SharedDataSource")(
    test("runs a query through its transactor and closes its pool when its scope ends") {
      for {
        // The server's own database is enough here, since the query touches no table.
        dbConfig <- TestDatabase.shared
        (answer, datasource) <- ZIO.scoped(
                                  SharedDataSource.layer.build.map(_.get[SharedDataSource]).flatMap { shared =>
                                    // The datasource is carried out of the scope so its closed
                                    // state can be checked after the scope's finalizers have run.
                                    sql"SELECT 40 + 2".query[Int].unique.transact(shared.doobieTransactor).map(_ -> shared.datasource)
                                  }
                                ).provide(ZLayer.succeed(SharedDBConfig(dbConfig)))
      } yield assertTrue(answer == 42, datasource.asInstanceOf[HikariDataSource].isClosed)
    }
  )
}
