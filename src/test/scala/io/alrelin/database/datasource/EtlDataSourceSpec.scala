/*
 * Tests that EtlDataSource is Absent without an etl block. With one, it migrates its schema and
 * gives a writing and a read-only transactor over the same database.
 */
package io.alrelin.database.datasource

import doobie.implicits.*
import io.alrelin.{Main, TestDatabase}
import org.junit.runner.RunWith
import zio.*
import zio.interop.catz.*
import zio.test.*

@RunWith(classOf[zio.test.junit.ZTestJUnitRunner])
class EtlDataSourceSpec extends ZIOSpecDefault {

  /** Builds EtlDataSource.layer from Main's settings and runs `use` while its pools are open. */
  private def withEtl[A](settings: ConfigProvider)(use: EtlDataSource => Task[A]): Task[A] =
    // The layer is built inside `ZIO.scoped`, so its pools stay open only while `use` runs.
    // `Main.settings` supplies the optional etl config.
    ZIO.withConfigProvider(settings)(ZIO.scoped(EtlDataSource.layer.build.flatMap(env => use(env.get[EtlDataSource]))).provide(Main.settings))

  def spec = suite("EtlDataSource")(
    test("is Absent without an etl block") {
      TestDatabase.fresh("etl_absent_spec").flatMap(withEtl(_)(ZIO.succeed(_))).map(etl => assertTrue(etl == EtlDataSource.Absent))
    },
    test("migrates its schema, and its read transactor refuses a write that its transactor makes") {
      // `${shared.dbConfig}` is a HOCON substitution resolved by `fresh`, so it picks up the
      // overridden database name and the ETL pools hit the fresh database.
      val etlBlock = """etl { dbConfig = ${shared.dbConfig}, schema = etl, location = "classpath:db/migration/etl", target = latest }"""
      val write    = sql"CREATE TABLE etl.written (id integer)".update.run
      for {
        settings <- TestDatabase.fresh("etl_spec", etlBlock)
        outcome <- withEtl(settings) {
                     case present: EtlDataSource.Present =>
                       for {
                         history  <- sql"SELECT count(*) FROM etl.flyway_schema_history".query[Int].unique.transact(present.doobieTransactor)
                         // The same CREATE TABLE is tried on the read transactor first, then on
                         // the writing one. The second succeeding shows that the first failure
                         // came from the read-only connection, not from the statement.
                         readOnly <- write.transact(present.readDoobieTransactor).exit
                         written  <- write.transact(present.doobieTransactor).exit
                       } yield (history, readOnly.isFailure, written.isSuccess)
                     case EtlDataSource.Absent => ZIO.fail(new AssertionError("the etl block gave Absent"))
                   }
      } yield assertTrue(outcome == (1, true, true))
    }
  )
}
